// Stand-in for the error listener of the android-pdf-viewer library (com.github.barteksc, not served).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
