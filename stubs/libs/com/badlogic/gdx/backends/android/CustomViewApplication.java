// Stand-in for a libGDX view host (com.badlogic.gdx.backends.android.CustomViewApplication, not part of libGDX): a renderer; it drives an ApplicationListener from a GLSurfaceView inside a FrameLayout.
package com.badlogic.gdx.backends.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.badlogic.gdx.ApplicationListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class CustomViewApplication extends FrameLayout {
    /** The view the scene is drawn in and its size. */
    public static final class ViewGraphics {
        public View view;
        public int width;
        public int height;
    }

    protected final ViewGraphics graphics = new ViewGraphics();
    /** Whether the host allowed starting the scene on the last resume. */
    protected boolean sessionAllowed;
    /** Whether an ARCore install was asked for and is awaited. */
    protected boolean installRequested;

    private ApplicationListener listener;
    private GLSurfaceView surfaceView;
    private boolean created;
    private boolean running;

    public CustomViewApplication(Context context) {
        super(context);
    }

    public CustomViewApplication(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewApplication(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The window manager of the host's context, as an activity would give it. */
    public android.view.WindowManager getWindowManager() {
        return (android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /** Makes the view that draws the listener's scene; the caller adds it to its layout. */
    protected View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        this.listener = listener;
        surfaceView = new GLSurfaceView(getContext());
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(config.r, config.g, config.b, config.a, config.depth, config.stencil);
        surfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
                if (!created) {
                    created = true;
                    CustomViewApplication.this.listener.create();
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                graphics.width = width;
                graphics.height = height;
                CustomViewApplication.this.listener.resize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (running) {
                    CustomViewApplication.this.listener.render();
                }
            }
        });
        graphics.view = surfaceView;
        graphics.width = getWidth();
        graphics.height = getHeight();
        return surfaceView;
    }

    public void onResume() {
        resumeApplication();
    }

    public void onPause() {
        pauseApplication();
    }

    /** Resumes drawing; subclasses add their own work and call up. */
    protected void resumeApplication() {
        running = true;
        if (surfaceView != null) {
            surfaceView.onResume();
            if (listener != null && created) listener.resume();
        }
    }

    /** Pauses drawing; subclasses add their own work and call up. */
    protected void pauseApplication() {
        running = false;
        if (surfaceView != null) {
            if (listener != null && created) listener.pause();
            surfaceView.onPause();
        }
    }

    /** True when the host is gone or finishing, so no session should be started. */
    protected abstract boolean isHostFinishing();

    /** True when the camera may be used. */
    protected boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public abstract Window getApplicationWindow();

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null && created) {
            listener.dispose();
            created = false;
        }
    }
}
