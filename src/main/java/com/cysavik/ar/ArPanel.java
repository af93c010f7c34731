package com.cysavik.ar;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.telrorix.presentation.main.control.ControlPanel;
import com.cysavik.database2.ChatARObject;

/**
 * AR control panel: animation control plus the ArScreenView contract.
 */
public interface ArPanel<T extends ArPanel.ArPanelListener> extends ControlPanel.AnimationController, ArScreenView<T> {

    interface ArPanelListener extends ArScreenView.ArViewListener {

        void onPreviewRequested();

        void onSaveRequested();

        void onEditRequested();

        void onDeleteRequested();

        void onModelNameChanged(String s);

        void onPositionChanged(int currentPosition);

        void onTextInputClosed();

        /**
         * May return null; callers must check.
         */
        @Nullable
        String getDefaultModelName();

        int getOrientation();

        void onMediaEdit(int position);

        boolean isAudioEnabled();

        void onTextChanged(String text);

        void onCancel();
    }


    void setOrientation(int orientation);

    void showControls();

    void hideControls();

    /**
     * API 18 is the level where MediaMuxer became available.
     */
    @RequiresApi(api = 18)
    void setRecording(boolean value);

    void handleIntent(Intent data);


    /**
     * API 18 is the level where MediaMuxer became available.
     */
    @RequiresApi(api = 18)
    boolean isRecording();

    String getCurrentModelName();

    ChatARObject getChatArObject();

    void setVisibility(boolean visibility);

    /** Shows the panel listener's default model (the AR message tab). */
    void showDefaultModel();

    /** Shows the named model (the AR exhibits tab). */
    void loadModel(String modelName);

    /** Resumes the AR scene after the camera preview had it. */
    void resumeAr();
}

