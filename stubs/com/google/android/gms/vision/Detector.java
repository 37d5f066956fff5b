// Stand-in for the Play services vision library's detector: detect() finds items in a frame of
// ARGB pixels, receiveFrame() hands them to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    public abstract SparseArray<T> detect(int[] argbPixels, int width, int height);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    /**
     * Without a processor the detections are dropped here, where Play services throws
     * IllegalStateException instead.
     */
    public void receiveFrame(int[] argbPixels, int width, int height) {
        SparseArray<T> items = detect(argbPixels, width, height);
        Processor<T> processor = mProcessor;
        if (processor != null) processor.receiveDetections(new Detections<>(items));
    }

    public void release() {
        Processor<T> processor = mProcessor;
        mProcessor = null;
        if (processor != null) processor.release();
    }
}
