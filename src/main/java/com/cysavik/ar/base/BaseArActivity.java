package com.cysavik.ar.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Input;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.cysavik.ui.activity.BaseActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the full-screen AR activities: hosts a libGDX scene in a GL view that it drives with
 * the activity's life cycle (create once the surface exists, render while resumed, pause,
 * dispose on destroy).
 */
public abstract class BaseArActivity extends BaseActivity {
    /** The scene's view and, where a backend provides them, its input and audio. */
    public static final class SceneParts {
        public View view;
        public Input input;
        public Audio audio;
    }

    protected final SceneParts game = new SceneParts();
    protected Input gameInput;
    protected Audio gameAudio;
    protected FrameLayout gameContainer;
    /** Whether an ARCore install was asked for and is awaited. */
    protected boolean installRequested;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ApplicationListener sceneListener;
    private GLSurfaceView sceneView;
    private volatile boolean sceneCreated;
    private volatile boolean sceneRunning;
    protected int sceneWidth;
    protected int sceneHeight;

    public Context getContext() {
        return this;
    }

    protected boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Runs r on the scene's GL thread (on the main thread while there is no scene). */
    protected void postRunnable(Runnable r) {
        if (sceneView != null) {
            sceneView.queueEvent(r);
        } else {
            mainHandler.post(r);
        }
    }


    /** Makes the view that draws the listener's scene; the caller adds it to its layout. */
    protected View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        sceneListener = listener;
        sceneView = new GLSurfaceView(this);
        sceneView.setEGLContextClientVersion(2);
        sceneView.setEGLConfigChooser(config.r, config.g, config.b, config.a, config.depth, config.stencil);
        sceneView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
                if (!sceneCreated) {
                    sceneCreated = true;
                    sceneListener.create();
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                sceneWidth = width;
                sceneHeight = height;
                sceneListener.resize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (sceneRunning) {
                    sceneListener.render();
                }
            }
        });
        sceneRunning = !isPaused();
        game.view = sceneView;
        return sceneView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sceneRunning = true;
        if (sceneView != null) {
            sceneView.onResume();
            if (sceneCreated) sceneListener.resume();
        }
    }

    @Override
    protected void onPause() {
        sceneRunning = false;
        if (sceneView != null) {
            if (sceneCreated) {
                sceneView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        sceneListener.pause();
                    }
                });
            }
            sceneView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0 && permissionHelper.filterDenied(permissions).length == 0) onPermissionGranted(requestCode);
    }

    /** Called after a request made through permissionHelper ends with every permission granted. */
    protected void onPermissionGranted(int requestCode) {
    }

    @Override
    protected void onDestroy() {
        if (sceneListener != null && sceneCreated) {
            sceneListener.dispose();
            sceneCreated = false;
        }
        super.onDestroy();
    }
}
