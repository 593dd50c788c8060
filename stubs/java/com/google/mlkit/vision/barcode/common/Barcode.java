// Stand-in for ML Kit barcode scanning (com.google.mlkit, not served): only the members the app calls; the
// decoding is handed on to ZXing, so codes are really read from the image.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    public static class UrlBookmark {
        private final String url;

        public UrlBookmark(String url) {
            this.url = url;
        }

        public String getTitle() {
            return null;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String rawValue;
    private final int format;
    private final Rect boundingBox;

    public Barcode(String rawValue, int format, Rect boundingBox) {
        this.rawValue = rawValue;
        this.format = format;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public int getValueType() {
        return getUrl() != null ? TYPE_URL : TYPE_TEXT;
    }

    /** Set for a code that holds a web address. */
    public UrlBookmark getUrl() {
        String v = rawValue == null ? "" : rawValue.toLowerCase(java.util.Locale.ROOT);
        return v.startsWith("http://") || v.startsWith("https://") ? new UrlBookmark(rawValue) : null;
    }
}
