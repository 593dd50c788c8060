// Stand-in for CameraX (androidx.camera, not served): only the members the app calls; the camera itself is
// stubs.camera.SuppliedFrames.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    Image getImage();

    @Override
    void close();
}
