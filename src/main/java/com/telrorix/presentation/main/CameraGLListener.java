/*
 * Relays CameraGLView events to EditorView. Size changes replace surfaceMetrics, which
 * getSurfaceMetrics returns, and camera readiness schedules the popup.
 */
package com.telrorix.presentation.main;

import com.cysavik.app.CysavikApp;
import com.cysavik.exception.NonFatalException;
import com.cysavik.gl.audiovideosample.CameraGLView;

final class CameraGLListener implements CameraGLView.ViewListener {
    final EditorView editorView;

    CameraGLListener(EditorView editorView) {
        this.editorView = editorView;
    }

    @Override
    public void onSizeChanged(int surfaceWidth, int surfaceHeight, double aspectRatio,
            double textureRatio, double roundRatio) {
        editorView.surfaceMetrics = new CameraGLView.FrameParams(surfaceWidth, surfaceHeight,
                aspectRatio, textureRatio, roundRatio);
    }

    private void showInvitePopupLater() {
        editorView.showInvitePopup();
    }

    @Override
    public void onCameraReady() {
        CysavikApp app = CysavikApp.getInstance();
        // Runs on the app's main handler one second later. showInvitePopup returns early if a
        // popup already exists, so repeated readiness events build only one.
        app.mainHandler.postDelayed(this::showInvitePopupLater, 1000);
        CysavikApp.reportNonFatal(new NonFatalException("This system does not support "
                + "OES_EGL_image_external."));
    }
}
