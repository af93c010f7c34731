/*
 * Mirrors camera2 availability into EditorView.isCameraAvailable, which the camera-switch tasks
 * poll for up to 3 s. Events for any camera id flip this one shared flag.
 */
package com.telrorix.presentation.main;

import android.hardware.camera2.CameraManager;
import android.support.annotation.NonNull;

final class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
    final EditorView editorView;

    CameraAvailabilityCallback(EditorView editorView) {
        this.editorView = editorView;
    }

    @Override
    public void onCameraAvailable(@NonNull String cameraId) {
        editorView.isCameraAvailable = true;
    }

    @Override
    public void onCameraUnavailable(@NonNull String cameraId) {
        editorView.isCameraAvailable = false;
    }
}
