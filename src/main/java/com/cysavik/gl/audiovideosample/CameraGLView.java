package com.cysavik.gl.audiovideosample;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.cysavik.camera.CameraPreview;
import com.cysavik.gl.bitmap.BitmapRenderer;
import com.cysavik.gl.drawer.CameraTextureDrawer;
import com.cysavik.gl.overlay.OverlayDrawer;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.ui.view.FlashBtn;
import com.pribelio.data.model.EffectFrame;

import java.util.concurrent.ExecutorService;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import io.reactivex.functions.Consumer;

/**
 * The camera preview: a GL view that draws the frames of its camera source, the effect frames
 * over them, hands frames to a video encoder while one records and serves bitmap requests.
 */
public class CameraGLView extends GLSurfaceView {
    /** Hears the surface size, and (onCameraReady) that this GL can't draw the camera's external texture. */
    public interface ViewListener {
        void onSizeChanged(int surfaceWidth, int surfaceHeight, double aspectRatio, double textureRatio,
                           double roundRatio);

        void onCameraReady();
    }

    /** Sizes of the shown frame: surface size and its ratios to the video. */
    public static final class FrameParams {
        public final int width;
        public final int height;
        public final double scaleX;
        public final double scaleY;
        public final double angle;

        public FrameParams(int width, int height, double scaleX, double scaleY, double angle) {
            this.width = width;
            this.height = height;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
        }
    }

    /** A named job for the camera executor. */
    public abstract static class NamedTask implements Runnable {
        public final String name;

        public NamedTask(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Draws the camera texture and the effects, on the GL thread. */
    public final class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        public volatile OverlayDrawer.Effect activeEffect;
        public final OverlayDrawer overlayDrawer = new OverlayDrawer();
        final CameraTextureDrawer textureDrawer = new CameraTextureDrawer();
        final float[] transform = new float[16];
        SurfaceTexture surfaceTexture;
        volatile boolean frameAvailable;
        int surfaceWidth;
        int surfaceHeight;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            textureDrawer.init(null, 0);
            Matrix.setIdentityM(transform, 0);
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(textureDrawer.textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            // the listener's onCameraReady reports a GL without external textures (the camera's preview can't be drawn)
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (listener != null && (extensions == null || !extensions.contains("GL_OES_EGL_image_external"))) {
                post(listener::onCameraReady);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            GLES20.glViewport(0, 0, width, height);
            updateScale();
            if (listener != null) {
                listener.onSizeChanged(width, height, (double) width / Math.max(1, height),
                        previewHeight > 0 ? (double) previewWidth / previewHeight : 1d,
                        videoWidth > 0 ? (double) width / videoWidth : 1d);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (surfaceTexture == null) return;
            if (frameAvailable) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transform);
            }
            textureDrawer.draw(transform);
            EffectFrame[] frames = effectFrames;
            overlayDrawer.draw(frames, false, surfaceWidth, surfaceHeight);
            ObtainBitmapTask task;
            synchronized (CameraGLView.this) {
                task = bitmapTask;
                bitmapTask = null;
            }
            if (task != null) {
                task.callback.obtainBitmap(BitmapRenderer.createBitmap(task.x, task.y, task.width, task.height));
            }
            VideoEncoder encoder = videoEncoder;
            if (encoder != null) {
                encoder.setCameraTransform(transform);
                encoder.setEffects(frames);
                encoder.onFrameAvailable();
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            frameAvailable = true;
            requestRender();
        }

        /** Fits the preview to the surface as the scale mode asks. */
        void updateScale() {
            float[] mvp = new float[16];
            Matrix.setIdentityM(mvp, 0);
            if (previewWidth > 0 && previewHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
                // the preview arrives landscape; on a portrait view its sides swap
                float previewAspect = surfaceHeight > surfaceWidth
                        ? (float) previewHeight / previewWidth : (float) previewWidth / previewHeight;
                float viewAspect = (float) surfaceWidth / surfaceHeight;
                float sx = 1f;
                float sy = 1f;
                if (scaleMode == SCALE_CROP_CENTER) {
                    if (previewAspect > viewAspect) sx = previewAspect / viewAspect; else sy = viewAspect / previewAspect;
                } else if (scaleMode == SCALE_KEEP_ASPECT) {
                    if (previewAspect > viewAspect) sy = viewAspect / previewAspect; else sx = previewAspect / viewAspect;
                }
                Matrix.scaleM(mvp, 0, sx, sy, 1f);
            }
            textureDrawer.setMvpMatrix(mvp);
        }
    }

    public static final int SCALE_STRETCH_FIT = 0;
    public static final int SCALE_KEEP_ASPECT_VIEWPORT = 1;
    public static final int SCALE_KEEP_ASPECT = 2;
    public static final int SCALE_CROP_CENTER = 3;

    public final CameraRenderer renderer;
    public CameraSource contentProvider;
    private ExecutorService executorService;
    private ViewListener listener;
    private Consumer<Runnable> cameraGlListener;
    private volatile EffectFrame[] effectFrames;
    private volatile ObtainBitmapTask bitmapTask;
    private volatile VideoEncoder videoEncoder;
    private volatile int scaleMode = SCALE_CROP_CENTER;
    private float videoWidth;
    private float videoHeight;
    private float videoCaptureHeight;
    private volatile int previewWidth;
    private volatile int previewHeight;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        renderer = new CameraRenderer();
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Uses the source for the preview; the source draws into this view's texture. */
    public void setupContentGLProvider(CameraSource source) {
        contentProvider = source;
        source.surfaceListener = new CameraSource.SurfaceListener() {
            @Override
            public SurfaceTexture getSurfaceTexture(int width, int height) {
                SurfaceTexture st = renderer.surfaceTexture;
                if (st != null) {
                    st.setDefaultBufferSize(width, height);
                }
                return st;
            }

            @Override
            public void onSizeChanged(int width, int height) {
                previewWidth = width;
                previewHeight = height;
                queueEvent(renderer::updateScale);
            }
        };
        if (source instanceof CameraPreview) {
            ((CameraPreview) source).cameraFailedListener = this::onCameraFailed;
        }
    }

    private void onCameraFailed(Runnable retryOpen) {
        Consumer<Runnable> l = cameraGlListener;
        if (l != null) {
            try {
                l.accept(retryOpen);
            } catch (Exception ignored) {
            }
        }
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void setVideoSize(float width, float height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setVideoCaptureHeight(float height) {
        videoCaptureHeight = height;
    }

    public void setListener(ViewListener listener) {
        this.listener = listener;
    }

    /** Told when the camera cannot be opened, with a job that retries. */
    public void setCameraGlListener(Consumer<Runnable> listener) {
        this.cameraGlListener = listener;
    }

    /** Where effect frames go to be drawn over the preview. */
    public Consumer<EffectFrame[]> getFramesObserver() {
        return frames -> {
            effectFrames = frames;
            requestRender();
        };
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
        queueEvent(renderer::updateScale);
    }

    public void setVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setObtainBitmapTask(ObtainBitmapTask task) {
        synchronized (this) {
            bitmapTask = task;
        }
        requestRender();
    }

    /** Records from now on into the encoder (null stops). Runs on the GL thread. */
    public void setVideoEncoder(final VideoEncoder encoder) {
        queueEvent(() -> {
            if (encoder != null) {
                encoder.setupContext(EGL14.eglGetCurrentContext(), renderer.textureDrawer.textureId);
            }
            videoEncoder = encoder;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCamera();
    }

    @Override
    public void onPause() {
        pauseCamera(false, null);
        super.onPause();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        videoEncoder = null;
        super.surfaceDestroyed(holder);
    }

    /** Opens the camera on the executor. */
    public void resumeCamera() {
        final CameraSource source = contentProvider;
        if (source == null) return;
        run(new NamedTask("resumeCamera") {
            @Override
            public void run() {
                source.openCamera();
            }
        });
    }

    /** Pauses the camera on the executor (switching it when asked), then runs the callback. */
    public void pauseCamera(final boolean switchCamera, final Runnable then) {
        final CameraSource source = contentProvider;
        run(new NamedTask("pauseCamera") {
            @Override
            public void run() {
                if (source != null) {
                    if (switchCamera) {
                        source.stopPreview();
                    } else {
                        source.pausePreview();
                    }
                }
                if (then != null) {
                    post(then);
                }
            }
        });
    }

    private void run(Runnable task) {
        if (executorService != null) {
            executorService.execute(task);
        } else {
            task.run();
        }
    }

    /** Switches between the back and the front camera. */
    public void sendCameraMessage() {
        if (contentProvider instanceof CameraPreview) {
            CameraPreview.CameraHandler handler = ((CameraPreview) contentProvider).handler;
            if (handler != null) {
                // the camera handler's switch-camera message
                handler.sendEmptyMessage(3);
            }
        }
    }

    public String getCameraName() {
        if (contentProvider == null) return "none";
        return contentProvider.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    }

    public FlashBtn.FlashController getFlashController() {
        if (contentProvider instanceof CameraPreview) {
            return ((CameraPreview) contentProvider).handler;
        }
        return null;
    }
}
