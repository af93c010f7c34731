/*
 * Defines the base for an AR scene object that a host drives. The host calls lifecycle methods
 * (create, resume, pause, dispose, resize), a per-frame update, camera sync and touch input, and
 * queries tracking and placement status. render asks an ArFrameRenderer to fill a fresh matrix and
 * draws the content with it only when that call returns true. Subclasses may override the two mode
 * flags, which return false here.
 */
package com.cysavik.ar.game;

import android.view.MotionEvent;

import com.badlogic.gdx.math.Matrix4;
import com.cysavik.camera.CameraPreview;

public abstract class ArObject
{
    /**
     * Each call makes a new Matrix4, so drawContent receives only what the frame renderer wrote
     * for this frame. When the renderer returns false, drawContent is skipped.
     */
    public final void render(ArFrameRenderer arFrameRenderer, boolean onlyUpdate)
    {
        Matrix4 matrix4 = new Matrix4();
        if (arFrameRenderer.render(matrix4, onlyUpdate))
        {
            drawContent(matrix4);
        }
    }

    /** Set by the host; runs work on its drawing thread. */
    protected java.util.concurrent.Executor runnablePoster;

    public void setRunnablePoster(java.util.concurrent.Executor poster) {
        this.runnablePoster = poster;
    }

    public abstract void updateCamera(com.badlogic.gdx.graphics.PerspectiveCamera camera);

    public abstract void resize(int width, int height);

    public abstract void create();

    public abstract void dispose();

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isPlaneDetected();

    public abstract boolean isCenterTouchNeeded();

    public abstract void resetPlacement();

    public abstract void drawContent(Matrix4 localTransform);

    public abstract void setCameraErrorListener(CameraPreview.OnCameraFailedListener listener);

    public abstract boolean update(boolean continueRecording);

    public abstract boolean isReady();

    public abstract boolean isModelPlaced();

    public abstract boolean hasExcessiveMotion();

    public abstract void onTouch(MotionEvent e);

    /** Fixed camera and model: the scene is shown small and close. */
    public boolean isCompactMode() {
        return false;
    }

    /** Fixed model shown larger than in the tracked scene. */
    public boolean isEnlargedMode() {
        return false;
    }
}
