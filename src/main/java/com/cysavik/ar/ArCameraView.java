/*
 * AR object that shows the camera image and points the libGDX camera by the device's rotation
 * vector. With drawFrames set, create builds a GL texture and a camera source that asks for a
 * SurfaceTexture bound to it. Each new frame sets a volatile flag that update consumes on the GL
 * thread to latch the image and draw it. updateCamera turns the sensor quaternion into the camera
 * rotation and folds modelMatrix into the view matrices, while drawContent and resetPlacement
 * build or reset that matrix. resume and pause start and stop the sensor and preview, and dispose
 * releases the texture and preview.
 */
package com.cysavik.ar;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Matrix4;

import com.cysavik.ar.game.ArObject;
import com.cysavik.ar.sensor.OrientationProvider;
import com.cysavik.ar.sensor.Quaternion;
import com.cysavik.ar.sensor.RotationVectorProvider;
import com.cysavik.camera.CameraPreview;
import com.cysavik.gl.audiovideosample.CameraSource;
import com.cysavik.gl.drawer.CameraTextureDrawer;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
class ArCameraView extends ArObject implements SurfaceTexture.OnFrameAvailableListener {

    public static String TAG = ArObject.class.getSimpleName();

    /**
     * True only when constructed with drawFrames; then mediaHelper is non-null and create builds
     * the texture.
     */
    private final boolean useTexture;
    protected Matrix4 modelMatrix;
    /**
     * False until drawContent sets an anchor; resetPlacement clears it.
     */
    private boolean ready;
    private final OrientationProvider sensorTracker;
    @Nullable
    private CameraPreview mediaHelper;

    private Quaternion orientation;
    private float[] transformMatrix = new float[16];
    @Nullable
    private CameraTextureDrawer textureHolder;
    /**
     * Written by the frame-available callback and read and cleared by update, so it is volatile to
     * be seen across those threads.
     */
    private volatile boolean frameAvailable;
    private SurfaceTexture surfaceTexture;

    public ArCameraView(@NonNull final Context context, final boolean drawFrames) {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorTracker = new RotationVectorProvider(sensorManager);
        if (drawFrames) {
            mediaHelper = new CameraPreview(context);
        }
        useTexture = drawFrames;
        orientation = new Quaternion();
        modelMatrix = new Matrix4();
        // Starts as identity scaled by getDefaultScale, the same state resetPlacement restores.
        modelMatrix.scl(getDefaultScale());
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    @Override
    public final void create() {
        if (useTexture) {
            textureHolder = new CameraTextureDrawer();
            textureHolder.init(null, 0);
            assert mediaHelper != null;
            // The SurfaceTexture is made only when the camera source asks for one, with the
            // requested size, and is bound to the texture id created above, so create must run
            // first.
            mediaHelper.surfaceListener = new CameraSource.SurfaceListener() {
                @Override
                public final SurfaceTexture getSurfaceTexture(final int width, final int height) {
                    surfaceTexture = new SurfaceTexture(textureHolder.textureId);
                    surfaceTexture.setOnFrameAvailableListener(ArCameraView.this);
                    surfaceTexture.setDefaultBufferSize(width, height);
                    return surfaceTexture;
                }

                @Override
                public final void onSizeChanged(final int width, final int height) {
                }
            };
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public final boolean update(final boolean onlyMvp) {
        // A frame is latched at most once per flag set; with onlyMvp true, or with no new frame,
        // the last latched image is drawn again with its old transform.
        if (!onlyMvp && frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
        if (textureHolder != null) {
            textureHolder.draw(transformMatrix);
        }
        return true;
    }

    @Override
    public void updateCamera(final com.badlogic.gdx.graphics.PerspectiveCamera camera) {
        // Look along -Z with Y up, then rotate by the inverted device orientation
        camera.direction.set(0, 0, -1);
        camera.up.set(0, 1, 0);
        sensorTracker.getQuaternion(orientation);
        // A unit quaternion's rotation angle is 2·acos(w), converted here to degrees; negating the
        // axis gives the inverse rotation. For w = 1 the angle is 0, for w = 0 it is 180 degrees.
        camera.rotate((float) (Math.acos(orientation.getW()) * 2 * 180 / Math.PI), -orientation.getX(), -orientation.getY(), -orientation.getZ());

        // Tilts the view a quarter turn about X after the sensor rotation, before combined is
        // recomputed.
        camera.rotate(-90, 1, 0, 0);
        camera.update();
        // Matrix4.mul stores the product in its first argument; invProjectionView then holds the inverse of combined.
        Matrix4.mul(camera.combined.val, modelMatrix.val);
        camera.invProjectionView.set(camera.combined);
        Matrix4.inv(camera.invProjectionView.val);
        // The frustum is rebuilt from the inverse that includes modelMatrix, so culling works in
        // the same scaled and anchored space.
        camera.frustum.update(camera.invProjectionView);
    }

    @Override
    public boolean isCenterTouchNeeded() {
        return false;
    }

    @Override
    public final boolean isModelPlaced() {
        return true;
    }

    @Override
    public final void resume() {
        // Sensor and camera start here and stop in pause; the camera part is skipped when
        // drawFrames was false.
        sensorTracker.start();
        if (mediaHelper != null) {
            mediaHelper.openCamera();
        }
    }

    @Override
    public final void pause() {
        sensorTracker.stop();
        if (mediaHelper != null) {
            mediaHelper.pausePreview();
        }
    }

    @Override
    public final void dispose() {
        // Texture release runs on this (GL) thread; the preview is stopped right away on this
        // thread.
        releaseTexture();
        if (mediaHelper != null) {
            mediaHelper.stopPreview();
            mediaHelper.clearListener();
            mediaHelper = null;
        }
    }

    private void releaseTexture() {
        // textureHolder is released but the field is not cleared, while surfaceTexture is released
        // and set to null.
        if (textureHolder != null) {
            textureHolder.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public final void setCameraErrorListener(final CameraPreview.OnCameraFailedListener listener) {
        // Without drawFrames there is no camera, so the listener is ignored.
        if (mediaHelper != null) {
            mediaHelper.cameraFailedListener = listener;
        }
    }

    @Override
    public final void drawContent(final Matrix4 localMatrix) {
        // Each call multiplies into modelMatrix, so anchors add up until resetPlacement, then
        // rotates 180° about X. ready turns true only after an anchor is set.
        Matrix4.mul(modelMatrix.val, localMatrix.val);
        modelMatrix.rotate(1, 0, 0, 180);
        ready = true;
    }

    @Override
    public final void resetPlacement() {
        ready = false;
        // Drops all accumulated anchors: back to identity times the default scale, e.g. 50 on
        // every axis.
        modelMatrix.idt().scl(getDefaultScale());
    }

    @Override
    public final void resize(final int count, final int state) {
    }

    @Override
    public final boolean hasExcessiveMotion() {
        return false;
    }

    @Override
    public final void onTouch(final MotionEvent event) {

    }

    @Override
    public final boolean isPlaneDetected() {
        return false;
    }

    /**
     * Used by the constructor and resetPlacement, so an override changes both the starting and the
     * reset scale.
     */
    public float getDefaultScale() {
        return 50f;
    }
}
