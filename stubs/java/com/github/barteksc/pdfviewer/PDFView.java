// Stand-in for PDFView of the android-pdf-viewer library (com.github.barteksc, not served): shows the pages of a
// PDF file, rendered by Android's own PdfRenderer, one image a page in a scrolling column.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;

public class PDFView extends RelativeLayout {
    private final LinearLayout pages;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scroll = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pages.getChildCount();
    }

    public final class Configurator {
        private final File file;
        private OnErrorListener onError;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public void load() {
            pages.removeAllViews();
            int width = getResources().getDisplayMetrics().widthPixels;
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())),
                                Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView image = new ImageView(getContext());
                        image.setAdjustViewBounds(true);
                        image.setImageBitmap(bitmap);
                        pages.addView(image);
                    }
                }
            } catch (Exception | LinkageError e) { // LinkageError: a host without PdfRenderer's natives
                if (onError != null) onError.onError(e);
            }
        }
    }
}
