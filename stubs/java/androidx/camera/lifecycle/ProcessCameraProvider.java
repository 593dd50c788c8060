// Stand-in for CameraX (androidx.camera, not served): only the members the app calls; the camera itself is
// stubs.camera.SuppliedFrames.
// A bound camera hands the frame the run supplies to the bound ImageAnalysis about ten times a second, the next
// one only after the analyzer closed the last (keep-only-latest), until unbindAll() or the owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.camera.DoneFuture;
import stubs.camera.SuppliedFrames;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera stand-in");
        t.setDaemon(true);
        return t;
    });

    private ScheduledFuture<?> frames;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new DoneFuture<>(INSTANCE);
    }

    public synchronized void unbindAll() {
        if (frames != null) frames.cancel(false);
        frames = null;
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        BoundCamera camera = new BoundCamera(selector.getLensFacing() == CameraSelector.LENS_FACING_BACK);
        AtomicBoolean busy = new AtomicBoolean();
        for (UseCase useCase : useCases) {
            if (!(useCase instanceof ImageAnalysis)) continue;
            ImageAnalysis analysis = (ImageAnalysis) useCase;
            frames = CLOCK.scheduleWithFixedDelay(() -> {
                if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    unbindAll();
                    return;
                }
                if (busy.get()) return;
                try {
                    Bitmap bitmap = SuppliedFrames.next();
                    if (bitmap == null) return;
                    busy.set(true);
                    if (!analysis.deliver(new Frame(bitmap, () -> busy.set(false)))) busy.set(false);
                } catch (RuntimeException e) { // a bad frame is dropped; the camera goes on
                    busy.set(false);
                    e.printStackTrace();
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
        }
        return camera;
    }

    private static final class BoundCamera implements Camera, CameraControl, CameraInfo {
        private static final float MIN_ZOOM = 1f, MAX_ZOOM = 10f;
        private final boolean flashUnit;
        private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(zoomState(MIN_ZOOM));
        private boolean torch;

        BoundCamera(boolean flashUnit) {
            this.flashUnit = flashUnit;
        }

        private static ZoomState zoomState(float ratio) {
            return new ZoomState() {
                public float getZoomRatio() { return ratio; }
                public float getMinZoomRatio() { return MIN_ZOOM; }
                public float getMaxZoomRatio() { return MAX_ZOOM; }
            };
        }

        @Override public CameraControl getCameraControl() { return this; }

        @Override public CameraInfo getCameraInfo() { return this; }

        @Override public boolean hasFlashUnit() { return flashUnit; }

        @Override public LiveData<ZoomState> getZoomState() { return zoom; }

        @Override
        public ListenableFuture<Void> enableTorch(boolean on) {
            torch = flashUnit && on;
            return new DoneFuture<>(null);
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            zoom.postValue(zoomState(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio))));
            return new DoneFuture<>(null);
        }
    }

    /** One supplied frame as a YUV_420_888 image: the luminance plane, and neutral chroma planes. */
    private static final class Frame extends Image implements ImageProxy, ImageInfo {
        private final int width, height;
        private final Plane[] planes;
        private final Runnable onClose;
        private boolean closed;

        Frame(Bitmap bitmap, Runnable onClose) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            this.onClose = onClose;
            byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {plane(SuppliedFrames.luminance(bitmap), width), plane(chroma, (width + 1) / 2),
                    plane(chroma.clone(), (width + 1) / 2)};
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public int getRotationDegrees() { return 0; }
        @Override public Image getImage() { return this; }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            onClose.run();
        }
    }
}
