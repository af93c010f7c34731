package com.cysavik.gl.timing;

/**
 * Holds decoded frames to their presentation times: onTick waits until the frame's time has come
 * on the wall clock, measured from the first frame.
 */
public class FramePacer {
    private long firstTimestampNanos = -1;
    private long startNanos;

    /** Resets the clock, as for a new loop of the clip. */
    public void reset() {
        firstTimestampNanos = -1;
    }

    public void onTick(long timestampNanos) {
        long now = System.nanoTime();
        if (firstTimestampNanos < 0) {
            firstTimestampNanos = timestampNanos;
            startNanos = now;
            return;
        }
        long due = startNanos + (timestampNanos - firstTimestampNanos);
        long waitNanos = due - now;
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
