// Stand-in for CameraX (androidx.camera, not served): only the members the app calls; the camera itself is
// stubs.camera.SuppliedFrames.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<Void> setZoomRatio(float ratio);
}
