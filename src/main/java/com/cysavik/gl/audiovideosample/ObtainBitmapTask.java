package com.cysavik.gl.audiovideosample;

import android.graphics.Bitmap;

/**
 * A request for the next drawn frame as a bitmap: the block width x height at (x, y) of the GL
 * framebuffer (origin bottom-left), handed to the callback on the GL thread.
 */
public class ObtainBitmapTask {
    public interface Callback {
        void obtainBitmap(Bitmap bitmap);
    }

    public final Callback callback;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ObtainBitmapTask(Callback callback, int y, int width, int height) {
        this.callback = callback;
        this.x = 0;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
