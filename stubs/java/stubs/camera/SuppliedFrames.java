// Stand-in for the camera hardware behind the CameraX and Play services vision stand-ins: the "lens" sees the
// image file that the run names in the system property slitte.camera.frame (read anew for every frame, so a
// run may change what the camera sees). Unset or unreadable, the camera delivers no frames.
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class SuppliedFrames {
    public static final String PROPERTY = "slitte.camera.frame";

    private SuppliedFrames() {
    }

    /** The frame the camera sees now, or null. */
    public static Bitmap next() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty() || !new java.io.File(path).isFile()) return null;
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The luminance (Y) plane of a frame, one byte a pixel, rows of the bitmap's width. */
    public static byte[] luminance(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            y[i] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
        }
        return y;
    }
}
