package com.cysavik.gl.timing;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.cysavik.gl.bitmap.BitmapRenderer;
import com.cysavik.gl.drawer.CameraTextureDrawer;
import com.cysavik.gl.overlay.OverlayDrawer;
import com.pribelio.data.model.EffectFrame;

import java.io.IOException;

/**
 * The video track of a recording: an H.264 encoder fed through its input surface. Each render()
 * draws one frame into that surface with an EGL context of its own (sharing textures with the
 * context given to setupContext): the background bitmap or the decoded input texture or the
 * camera texture, then the effect frames, the scene renderer and the watermark.
 */
public class VideoEncoder extends MediaEncoder {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /** Draws a scene into the current GL surface. */
    public interface SceneRenderer {
        boolean renderScene(boolean offscreen);
    }

    public interface ProgressCallback {
        void onProgress(long progressUs);
    }

    /** A SurfaceTexture that a decoder can draw into, read by the encoder on render. */
    public static final class OutputSurface {
        public SurfaceTexture surfaceTexture;
        public final CameraTextureDrawer drawer = new CameraTextureDrawer();
        final float[] transform = new float[16];
    }

    public final int width;
    public final int height;
    public volatile long timestamp;
    public volatile boolean savingAllowed;
    public volatile ProgressCallback progressCallback;
    public OutputSurface outputSurface;

    private final Bitmap background;
    private final Bitmap watermark;
    private final double cropX;
    private final double cropY;
    private final double cropScale;
    private final float aspectRatio;
    private final boolean flipVertical;
    private final Runnable onInputReady;
    private final boolean useInputTexture;

    private Surface inputSurface;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private volatile EffectFrame[] effects;
    private SceneRenderer renderer;
    private int cameraTextureId = -2;
    private CameraTextureDrawer cameraDrawer;
    private final float[] cameraTransform = new float[16];
    private final OverlayDrawer overlayDrawer = new OverlayDrawer();
    private final BitmapRenderer bitmapRenderer = new BitmapRenderer();
    private long firstFrameNanos = -1;

    public VideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height,
                        Bitmap background, Bitmap watermark, double cropX, double cropY, double cropScale,
                        float aspectRatio, boolean flipVertical, Runnable onInputReady,
                        boolean useInputTexture, String name) {
        super(muxer, listener, name);
        this.width = width;
        this.height = height;
        this.background = background;
        this.watermark = watermark;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropScale = cropScale;
        this.aspectRatio = aspectRatio;
        this.flipVertical = flipVertical;
        this.onInputReady = onInputReady;
        this.useInputTexture = useInputTexture;
        Matrix.setIdentityM(cameraTransform, 0);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.25f * FRAME_RATE * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();
        notifyPrepared();
    }

    /**
     * Makes the EGL context (sharing with sharedContext when there is one) and the window surface
     * over the encoder's input. A camera texture id other than -2 is drawn on every frame. With an
     * input texture, the decoder's SurfaceTexture is made here and onInputReady runs.
     */
    public synchronized void setupContext(EGLContext sharedContext, int cameraTexture) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            error = new RuntimeException("eglInitialize failed");
            return;
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            error = new RuntimeException("no recordable EGL config");
            return;
        }
        EGLContext share = sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT;
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], share,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        cameraTextureId = cameraTexture;
        if (useInputTexture) {
            Saved saved = makeCurrent();
            try {
                outputSurface = new OutputSurface();
                outputSurface.drawer.init(null, 0);
                outputSurface.surfaceTexture = new SurfaceTexture(outputSurface.drawer.textureId);
            } finally {
                saved.restore();
            }
        }
        if (onInputReady != null) {
            onInputReady.run();
        }
    }

    public synchronized void setRenderer(SceneRenderer renderer) {
        this.renderer = renderer;
    }

    public void setEffects(EffectFrame[] effects) {
        this.effects = effects;
    }

    /** Sets the camera texture's transform for the next frames. */
    public void setCameraTransform(float[] transform) {
        System.arraycopy(transform, 0, cameraTransform, 0, 16);
    }

    /** A new frame was drawn by the scene: encode one. */
    public void onFrameAvailable() {
        render();
    }

    /** Draws and encodes one frame. Failures are kept in error. */
    public synchronized void render() {
        if (!capturing || eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        Saved saved = makeCurrent();
        try {
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (outputSurface != null) {
                outputSurface.surfaceTexture.updateTexImage();
                outputSurface.surfaceTexture.getTransformMatrix(outputSurface.transform);
                outputSurface.drawer.setMvpMatrix(cropMatrix());
                outputSurface.drawer.draw(outputSurface.transform);
            } else if (cameraTextureId > 0) {
                if (cameraDrawer == null) {
                    cameraDrawer = new CameraTextureDrawer();
                    cameraDrawer.init(cropMatrix(), cameraTextureId);
                }
                cameraDrawer.draw(cameraTransform);
            } else if (background != null && !background.isRecycled() && renderer == null) {
                bitmapRenderer.drawFullScreen(background, width, height);
            }
            overlayDrawer.draw(effects, true, width, height);
            if (renderer != null) {
                renderer.renderScene(true);
            }
            if (watermark != null && !watermark.isRecycled()) {
                float w = width / 4f;
                float h = w * watermark.getHeight() / Math.max(1, watermark.getWidth());
                bitmapRenderer.draw(watermark, width - w / 2f - 16, height - h / 2f - 16, w, h, 0, 1f, width, height);
            }
            long now = timestamp != 0 ? timestamp : System.nanoTime();
            if (firstFrameNanos < 0) {
                firstFrameNanos = now;
            }
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, now);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            savingAllowed = true;
            ProgressCallback callback = progressCallback;
            if (callback != null) {
                callback.onProgress((now - firstFrameNanos) / 1000L);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            saved.restore();
        }
    }

    /** The crop as a matrix: scaled by cropScale (0 = 1), moved by cropX/cropY, flipped if asked. */
    private float[] cropMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, (float) cropX, (float) cropY, 0);
        float scale = cropScale > 0 ? (float) cropScale : 1f;
        float frameAspect = height > 0 ? (float) width / height : 1f;
        float sy = aspectRatio > 0 && frameAspect > 0 ? scale * frameAspect / aspectRatio : scale;
        Matrix.scaleM(m, 0, scale, flipVertical ? -sy : sy, 1);
        return m;
    }

    @Override
    protected void signalEndOfInput() {
        MediaCodec c = codec;
        if (c != null) {
            try {
                c.signalEndOfInputStream();
            } catch (IllegalStateException e) {
                error = e;
            }
        }
    }

    @Override
    protected synchronized void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            Saved saved = makeCurrent();
            try {
                overlayDrawer.release();
                bitmapRenderer.release();
                if (outputSurface != null) {
                    outputSurface.surfaceTexture.release();
                    outputSurface.drawer.release();
                }
                if (cameraDrawer != null) {
                    // the camera's texture stays: the preview still draws it
                    cameraDrawer.textureId = 0;
                    cameraDrawer.release();
                    cameraDrawer = null;
                }
            } finally {
                saved.restore();
            }
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglSurface = EGL14.EGL_NO_SURFACE;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        super.release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /** The EGL state that was current before the encoder's, put back by restore(). */
    private final class Saved {
        final EGLDisplay display = EGL14.eglGetCurrentDisplay();
        final EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        final EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        final EGLContext context = EGL14.eglGetCurrentContext();

        void restore() {
            if (display != null && display != EGL14.EGL_NO_DISPLAY && context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglMakeCurrent(display, draw, read, context);
            } else {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
        }
    }

    private Saved makeCurrent() {
        Saved saved = new Saved();
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        return saved;
    }
}
