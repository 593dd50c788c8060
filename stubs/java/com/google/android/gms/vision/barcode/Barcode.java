// Stand-in for Play services vision (com.google.android.gms.vision, play-services-vision not served): only the
// members the app calls; barcodes are read through the ML Kit stand-in, which hands on to ZXing.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;
}
