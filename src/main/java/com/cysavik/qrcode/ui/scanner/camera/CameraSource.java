package com.cysavik.qrcode.ui.scanner.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera frame source for the QR scanner: opens the camera, shows its preview on a surface and
 * hands preview frames, one at a time, to the detector on a worker thread.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> detector;
    public int facing = CAMERA_FACING_BACK;
    public Size previewSize = new Size(1280, 720);
    private String focusMode;
    private int fps = 30;
    private Camera camera;
    private ExecutorService frameExecutor;
    private volatile boolean frameBusy;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Opens the camera and starts the preview on the holder's surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = Camera.open(cameraIdFor(facing));
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            previewSize = new Size(size.width, size.height);
        }
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        frameExecutor = Executors.newSingleThreadExecutor();
        camera.setPreviewCallback(this::onPreviewFrame);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    /** Stops the preview and closes the camera; the source can be started again. */
    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (frameExecutor != null) {
            frameExecutor.shutdownNow();
            frameExecutor = null;
        }
    }

    /** Stops the source and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    /** Hands one frame to the detector (the camera's frames come this way too). */
    public void receiveFrame(Bitmap bitmap) {
        detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        ExecutorService executor = frameExecutor;
        // Frames that arrive while the previous one is still being detected are dropped.
        if (data == null || executor == null || frameBusy) {
            return;
        }
        frameBusy = true;
        final int width = previewSize.getWidth();
        final int height = previewSize.getHeight();
        executor.execute(() -> {
            try {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
                byte[] bytes = jpeg.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    receiveFrame(bitmap);
                }
            } finally {
                frameBusy = false;
            }
        });
    }

    private static int cameraIdFor(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        int wanted = previewSize.getWidth() * previewSize.getHeight();
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs(size.width * size.height - wanted) < Math.abs(best.width * best.height - wanted)) {
                best = size;
            }
        }
        return best;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setBackFacing() {
            source.facing = CAMERA_FACING_BACK;
            return this;
        }

        /** 1280x720, or the nearest size the camera offers. */
        public Builder setDefaultPreviewSize() {
            source.previewSize = new Size(1280, 720);
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setDefaultFps() {
            source.fps = 30;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
