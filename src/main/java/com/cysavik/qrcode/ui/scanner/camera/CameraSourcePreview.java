/*
 * Shows a camera preview in a SurfaceView that fills the layout, and starts the camera only after
 * two things have both happened: start has been called and the surface has been created. start
 * stores the source and sets started, surfaceCreated sets surfaceAvailable, and whichever comes
 * second runs startIfReady. startIfReady starts the source on the surface holder, gives the
 * preview size and facing to the optional GraphicOverlay, clears its graphics and resets started.
 * Failures on either path show a toast instead of being thrown. stop only halts the source, while
 * release also drops it, so a later start needs a new source.
 */
package com.cysavik.qrcode.ui.scanner.camera;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.common.images.Size;
import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;

import java.io.IOException;

/**
 * Preview the camera image in the screen.
 */
public class CameraSourcePreview extends FrameLayout {

    private Context context;
    private SurfaceView surfaceView;
    private boolean started;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        started = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        // A false Z order keeps the surface behind the window, so views drawn in the window, such
        // as an overlay, appear on top of the preview.
        surfaceView.setZOrderOnTop(false);
        // -1 is MATCH_PARENT for both width and height.
        addView(surfaceView, -1, -1);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public final void start(CameraSource cameraSource) throws IOException, SecurityException {
        // A null source stops the current one before the field is set to null. release is not
        // called, and started keeps its old value.
        if (cameraSource == null) {
            stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            started = true;
            // Exceptions from startIfReady end in a toast, so despite the throws clause a failed
            // camera start does not reach the caller.
            try {
                startIfReady();
            } catch (Exception e) {
                MessageHelper.showStringToastDefault(R.string.camera_failed_stub_text);
            }
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public final void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException {
        // The overlay is stored before start, so startIfReady can size it. Passing null removes
        // any overlay set earlier.
        graphicOverlay = overlay;
        start(cameraSource);
    }

    public final void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public final void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private void startIfReady() throws Exception {
        // Runs only when both flags are set. Because started is reset afterwards, a surface that
        // is destroyed and created again does not restart the camera unless start is called again.
        if (started && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (graphicOverlay != null) {
                Size size = cameraSource.previewSize;
                // For a 1280x720 preview, min is 720 and max is 1280. Landscape reports 1280x720
                // to the overlay and portrait reports 720x1280.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                int orientation = context.getResources().getConfiguration().orientation;
                // True for landscape and for any value other than portrait, such as an undefined
                // orientation, so only portrait takes the swapped branch.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation != Configuration.ORIENTATION_PORTRAIT) {
                    graphicOverlay.setCameraInfo(max, min, cameraSource.facing);
                } else {
                    // In portrait the preview is rotated, so its width and height are swapped.
                    graphicOverlay.setCameraInfo(min, max, cameraSource.facing);
                }
                GraphicOverlay overlay = graphicOverlay;
                // Cleared under the overlay's lock because onDraw walks the same set under that
                // lock.
                synchronized (overlay.lock) {
                    overlay.graphics.clear();
                }
                // postInvalidate can be called from any thread and schedules a redraw on the UI
                // thread.
                overlay.postInvalidate();
            }
            started = false;
        }
    }

    /**
     * Starts the camera once the preview surface has been created.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {
        private SurfaceCallback() {
        }

        @Override
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The flag is set before trying, so if start has not been called yet, a later start
            // finds the surface ready.
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException | IOException e) {
                MessageHelper.showStringToastDefault(R.string.camera_failed_stub_text);
            } catch (Exception e) {
                MessageHelper.showStringToastDefault(R.string.camera_failed_stub_text);
            }
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Only clears the flag. The camera source is not stopped here.
            surfaceAvailable = false;
        }
    }
}
