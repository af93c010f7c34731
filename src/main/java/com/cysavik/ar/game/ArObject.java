package com.cysavik.ar.game;

import android.view.MotionEvent;

import com.badlogic.gdx.math.Matrix4;
import com.cysavik.camera.CameraPreview;

/**
 * A renderable object that takes part in the app lifecycle, touch input and capture.
 */
public abstract class ArObject
{
    /**
     * A fresh identity matrix is filled by the renderer. drawContent runs only when render returns
     * true.
     */
    public final void render(ArFrameRenderer arFrameRenderer, boolean onlyUpdate)
    {
        Matrix4 matrix4 = new Matrix4();
        if (arFrameRenderer.render(matrix4, onlyUpdate))
        {
            drawContent(matrix4);
        }
    }

    public abstract void setInputProcessor(com.badlogic.gdx.graphics.PerspectiveCamera inputProcessor);

    public abstract void resize(int width, int height);

    public abstract void onCreate();

    public abstract void onDispose();

    public abstract void onPause();

    public abstract void onResume();

    public abstract boolean isActive();

    public abstract boolean isVisible();

    public abstract void reset();

    public abstract void drawContent(Matrix4 localTransform);

    public abstract void setEventListener(CameraPreview.OnCameraFailedListener listener);

    public abstract boolean tryCapture(boolean continueRecording);

    public abstract boolean isReady();

    public abstract boolean isLoaded();

    public abstract boolean isPaused();

    public abstract void onTouch(MotionEvent e);
}
