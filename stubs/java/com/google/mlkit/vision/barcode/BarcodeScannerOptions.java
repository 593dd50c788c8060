// Stand-in for ML Kit barcode scanning (com.google.mlkit, not served): only the members the app calls; the
// decoding is handed on to ZXing, so codes are really read from the image.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    /** The Barcode.FORMAT_* bits asked for; 0 stands for all formats. */
    public int getBarcodeFormats() {
        return formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
