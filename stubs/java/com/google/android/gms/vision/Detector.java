// Stand-in for Play services vision (com.google.android.gms.vision, play-services-vision not served): only the
// members the app calls; barcodes are read through the ML Kit stand-in, which hands on to ZXing.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** A camera frame: its detections go to the processor. */
    public void receiveFrame(Frame frame) {
        Processor<T> p = processor;
        if (p != null) p.receiveDetections(new Detections<>(detect(frame)));
    }

    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null) p.release();
    }
}
