package com.cysavik.gl.audiovideosample;

import android.graphics.SurfaceTexture;

/**
 * A source of camera frames for a GL view: it opens a camera and writes its preview into the
 * SurfaceTexture that its surface listener hands out.
 */
public abstract class CameraSource {
    /** Hands out the texture the preview is drawn into, and hears the preview size. */
    public interface SurfaceListener {
        SurfaceTexture getSurfaceTexture(int width, int height);

        void onSizeChanged(int width, int height);
    }

    public volatile SurfaceListener surfaceListener;

    public abstract void openCamera();

    public abstract void restartPreview();

    /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
    public abstract int getCameraFacing();

    public abstract void stopPreview();

    public abstract void pausePreview();

    /** The display orientation the preview was set to, in degrees. */
    public abstract int getDisplayOrientation();

    public void clearListener() {
        surfaceListener = null;
    }
}
