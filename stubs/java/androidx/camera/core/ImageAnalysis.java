// Stand-in for CameraX (androidx.camera, not served): only the members the app calls; the camera itself is
// stubs.camera.SuppliedFrames.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Size targetResolution;
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    /** The stand-in camera hands a frame to the analyzer on the analyzer's executor; false without one. */
    public boolean deliver(ImageProxy frame) {
        Analyzer a = analyzer;
        if (a == null || executor == null) return false;
        executor.execute(() -> a.analyze(frame));
        return true;
    }

    public Size getTargetResolution() {
        return targetResolution;
    }

    public static final class Builder {
        private Size targetResolution;

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        /** Only the latest frame is kept: the stand-in camera never queues (it waits for each close()). */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
