// Stand-in for ML Kit barcode scanning (com.google.mlkit, not served): only the members the app calls; the
// decoding is handed on to ZXing, so codes are really read from the image.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class InputImage {
    private final LuminanceSource source;
    private final int rotationDegrees;

    private InputImage(LuminanceSource source, int rotationDegrees) {
        this.source = source;
        this.rotationDegrees = rotationDegrees;
    }

    /** A camera image (YUV): its luminance plane is read. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer().duplicate();
        int stride = y.getRowStride();
        byte[] bytes = new byte[stride * image.getHeight()]; // the last row may end before the stride
        buffer.get(bytes, 0, Math.min(buffer.remaining(), bytes.length));
        return new InputImage(new PlanarYUVLuminanceSource(bytes, stride, image.getHeight(), 0, 0,
                image.getWidth(), image.getHeight(), false), rotationDegrees);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new InputImage(new RGBLuminanceSource(w, h, pixels), rotationDegrees);
    }

    /** A picture file (for example one picked from the gallery). */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("no image: " + uri);
            return fromBitmap(bitmap, 0);
        }
    }

    public int getWidth() {
        return source.getWidth();
    }

    public int getHeight() {
        return source.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** For the scanner stand-in: the image's luminance. */
    public LuminanceSource getLuminanceSource() {
        return source;
    }
}
