package com.cysavik.gl.drawer;

/**
 * Keeps the time of the last touch on the camera preview, which touch-driven effects read to
 * react to it.
 */
public final class TouchDrawer {
    private static volatile long lastTouchNanos;

    private TouchDrawer() {
    }

    public static void onTouch() {
        lastTouchNanos = System.nanoTime();
    }

    /** Seconds since the last touch, or -1 when there was none. */
    public static float secondsSinceTouch() {
        long last = lastTouchNanos;
        return last == 0 ? -1f : (System.nanoTime() - last) / 1e9f;
    }
}
