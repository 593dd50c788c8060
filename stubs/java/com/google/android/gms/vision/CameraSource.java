// Stand-in for Play services vision (com.google.android.gms.vision, play-services-vision not served): only the
// members the app calls; barcodes are read through the ML Kit stand-in, which hands on to ZXing.
// The camera is stubs.camera.SuppliedFrames: once started, the frame the run supplies goes to the detector
// about ten times a second until stop().
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubs.camera.SuppliedFrames;

public final class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Detector<?> detector;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frames != null) return this;
        frames = clock.scheduleWithFixedDelay(() -> {
            Bitmap bitmap = SuppliedFrames.next();
            if (bitmap != null) detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
        }, 0, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    public synchronized void stop() {
        if (frames != null) frames.cancel(false);
        frames = null;
    }

    public void release() {
        stop();
        clock.shutdown();
        detector.release();
    }

    public static final class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
