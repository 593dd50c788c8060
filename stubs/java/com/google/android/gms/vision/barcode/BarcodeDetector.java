// Stand-in for Play services vision (com.google.android.gms.vision, play-services-vision not served): only the
// members the app calls; barcodes are read through the ML Kit stand-in, which hands on to ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public final class BarcodeDetector extends Detector<Barcode> {
    private final BarcodeScanner scanner;

    private BarcodeDetector(int formats) {
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(formats).build());
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (frame.getBitmap() == null) return found;
        List<com.google.mlkit.vision.barcode.common.Barcode> codes =
                scanner.process(InputImage.fromBitmap(frame.getBitmap(), 0)).getResult();
        for (int i = 0; i < codes.size(); i++) {
            Barcode b = new Barcode();
            b.format = codes.get(i).getFormat();
            b.rawValue = codes.get(i).getRawValue();
            b.displayValue = codes.get(i).getDisplayValue();
            found.append(i, b);
        }
        return found;
    }

    public boolean isOperational() {
        return true;
    }

    public static final class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
