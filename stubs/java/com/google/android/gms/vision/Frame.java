// Stand-in for Play services vision (com.google.android.gms.vision, play-services-vision not served): only the
// members the app calls; barcodes are read through the ML Kit stand-in, which hands on to ZXing.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public final class Frame {
    private Bitmap bitmap;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static final class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
