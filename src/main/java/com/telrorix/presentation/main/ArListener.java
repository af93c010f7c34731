/*
 * Adapts the AR panel's callbacks onto the owning EditorView by reading and writing that view's
 * package-visible fields directly. The tab selected in bannerLayout decides which analytics event,
 * effect set or default model applies. The snap button in controlPanel follows delete, edit, text,
 * media and cancel events. Host lookups cast the view's context to activity types, so the view
 * must live in such an activity. finishHost defers the exit through pendingResume while the editor
 * is paused, and onResumeEditor carries it out later.
 */
package com.telrorix.presentation.main;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Window;

import com.cysavik.ar.ArPanel;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.util.GoogleAnalyticsTracker;

final class ArListener implements ArPanel.ArPanelListener {
    final EditorView editorView;

    ArListener(EditorView editorView) {
        this.editorView = editorView;
    }

    @Override
    public void onSaveRequested() {
        // Position 1 is the AR exhibits tab. Its event is sent at most once, until onDestroyEditor
        // clears arExhibitPlaced, while every other tab sends the message-mode event on each save.
        if (editorView.bannerLayout.getCurrentPosition() == 1) {
            if (!editorView.arExhibitPlaced) {
                editorView.arExhibitPlaced = true;
                GoogleAnalyticsTracker.sendEvent("AR exhibits mode", "Cysavik placed");
            }
        } else {
            GoogleAnalyticsTracker.sendEvent("AR message mode", "Cysavik placed");
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDeleteRequested() {
        // With snapping off, showEffects hands the control panel an empty list on tabs 0 and 1.
        editorView.isArSnapEnabled = false;
        editorView.showCameraPreview();
        editorView.controlPanel.setSnapBtnEnabled(false);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onEditRequested() {
        editorView.isArSnapEnabled = true;
        // Tab 0 loads animation effects and tab 1 loads AR effects. Other tabs load nothing, but
        // snapping is still turned on and the button enabled.
        if (editorView.bannerLayout.getCurrentPosition() == 0) {
            editorView.presenter.loadAnimationEffects();
        } else if (editorView.bannerLayout.getCurrentPosition() == 1) {
            editorView.presenter.loadArEffects();
        }
        editorView.controlPanel.setSnapBtnEnabled(true);
    }

    @Override
    @Nullable
    public ActivityHost getActivityHost() {
        // A context that is not an ActivityHost makes this cast throw ClassCastException. A null
        // context yields null.
        return (ActivityHost) editorView.getContext();
    }

    private void showCameraNotAvailableNow(Runnable runnable) {
        ((BaseAppCompatActivity) editorView.getContext()).showCameraNotAvailableAlert(runnable);
    }

    @Override
    public void showCameraNotAvailableAlert(final Runnable runnable) {
        // Posting runs the alert later on the view's UI thread, whatever thread calls this.
        editorView.post(() -> showCameraNotAvailableNow(runnable));
    }

    @Override
    @Nullable
    public Window getHostWindow() {
        ActivityHost activityHost = getActivityHost();
        if (activityHost == null) return null;
        return activityHost.getWindow();
    }

    @Override
    public boolean isFinishing() {
        ActivityHost activityHost = getActivityHost();
        // A missing host counts as finishing, so a view without a host context is treated as
        // closing.
        return activityHost == null || activityHost.isFinishing();
    }

    @Override
    public void finishHost() {

        // While paused, the exit is only recorded. onResumeEditor sees pendingResume, posts
        // exitEditor and returns before doing any other resume work.
        if (editorView.paused) {
            editorView.pendingResume = true;
            return;
        }
        editorView.exitEditor();
    }

    @Override
    public void onPositionChanged(int pos) {
        editorView.actionProvider.onActionSelectIndex(pos);
    }

    @Override
    public void onModelNameChanged(String currentModelName) {
        editorView.showRecordedVideo(currentModelName, true);
    }

    @Override
    public void onPreviewRequested() {
        editorView.showRecordingPrompt();
    }

    @Override
    public void onTextInputClosed() {
        Context ctx = editorView.getContext();
        // Skipped when there is no context. Otherwise the context must be a BaseAppCompatActivity.
        if (ctx != null) ((BaseAppCompatActivity) ctx).invalidateFullscreen();
    }

    @Override
    public int getOrientation() {
        // Returns the tracker's last reported orientation, read straight from its field.
        return editorView.orientationListener.reportedOrientation;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Nullable
    public String getDefaultModelName() {
        // Tab 0 uses the bundled base model and tab 1 whatever the control panel has selected,
        // which may be null. Any other tab gets null.
        switch (editorView.bannerLayout.getCurrentPosition()) {
            case 0:
                return "cysavik_base_model.g3db";
            case 1:
                return editorView.controlPanel.getSelectedModelName();
        }
        return null;
    }

    @Override
    public void onMediaEdit(int position) {
        editorView.controlPanel.setSnapBtnEnabled(false);
    }

    /** The editor records the AR scene with sound. */
    @Override
    public boolean isAudioEnabled() {
        return true;
    }

    @Override
    public void onTextChanged(String text) {
        // Snapping needs non-empty text, so null or "" disables the button.
        editorView.controlPanel.setSnapBtnEnabled(text != null && !text.isEmpty());
    }

    @Override
    public void onCancel() {
        editorView.controlPanel.setSnapBtnEnabled(true);
    }
}
