package com.Renrivo.android.slitte.data.model;

/** The outcome of saving a picture (ScreenshotCall.Result's STATUS_* values). */
public interface SaveStatusCallback {
    void callback(int status);
}
