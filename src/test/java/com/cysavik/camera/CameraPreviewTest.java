package com.cysavik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.cysavik.app.CysavikApp;
import com.cysavik.gl.audiovideosample.CameraSource;
import com.cysavik.ui.view.FlashBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /** Opens the back camera as the editor's preview does and returns the preview once it reported its size. */
    private static CameraPreview openBackCamera(Activity activity, int[] size) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(CysavikApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        CameraPreview preview = new CameraPreview(activity);
        preview.surfaceListener = new CameraSource.SurfaceListener() {
            @Override
            public SurfaceTexture getSurfaceTexture(int width, int height) {
                return new SurfaceTexture(1);
            }

            @Override
            public void onSizeChanged(int width, int height) {
                size[0] = width;
                size[1] = height;
            }
        };
        preview.openCamera();
        for (int i = 0; i < 200 && size[0] == 0; i++) Thread.sleep(50);
        return preview;
    }

    /** The flash button cycles the open camera's flash off, auto, on; the front camera has none. */
    @Test
    public void flashButtonSetsTheCamerasFlashMode() throws Exception {
        shadowOf(CysavikApp.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] size = new int[2];
        CameraPreview preview = openBackCamera(activity, size);
        assertTrue(size[0] > 0);
        FlashBtn flash = new FlashBtn(activity);
        flash.setFlashController(preview.handler);
        flash.forceOff();
        flash.performClick();
        assertEquals("auto", flash.getCurrentParams());
        flash.performClick();
        assertEquals("on", flash.getCurrentParams());
        assertEquals("back", flash.getCurrentCameraName());
        preview.stopPreview();
    }

    /** The camera thread takes a picture on request (the editor's shutter) and hands back a saved file. */
    @Test
    public void takenPictureIsSavedToAFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreview preview = openBackCamera(activity, new int[2]);
        final java.io.File[] shot = new java.io.File[1];
        final Throwable[] error = new Throwable[1];
        android.os.Message message = preview.handler.obtainMessage(4);
        message.obj = (io.reactivex.functions.BiConsumer<java.io.File, Throwable>) (file, e) -> {
            shot[0] = file;
            error[0] = e;
        };
        preview.handler.sendMessage(message);
        for (int i = 0; i < 200 && shot[0] == null && error[0] == null; i++) Thread.sleep(50);
        assertEquals(null, error[0]);
        assertTrue(shot[0].length() > 0);
        preview.stopPreview();
    }
}
