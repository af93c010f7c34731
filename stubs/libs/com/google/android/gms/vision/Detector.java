// Stand-in for Play services vision (com.google.android.gms.vision): a detector run on frames, handing its detections to a processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Detects in one frame (from a frame source) and passes the detections to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> p = processor;
        if (p != null) {
            p.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        Processor<T> p = processor;
        if (p != null) {
            p.release();
        }
        processor = null;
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

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
