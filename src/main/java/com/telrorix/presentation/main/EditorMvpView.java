/*
 * Contract the editor presenter drives. It switches between camera preview and recorded-video
 * playback, shows effect lists tagged with a type code, toggles controls, and shows load errors or
 * a recording prompt. It also supplies the presenter with new effect engines, encoder listeners
 * and the preview surface's frame parameters.
 */
package com.telrorix.presentation.main;

import com.telrorix.effects.model.EffectItem;
import com.telrorix.presentation.main.control.ControlPanel;
import com.cysavik.basemvp.MvpView;
import com.cysavik.gl.audiovideosample.CameraGLView;
import com.cysavik.gl.timing.MediaEncoder;
import com.pribelio.data.EffectEngine;

import java.util.List;

public interface EditorMvpView extends ControlPanel.EditorControlPerformer, MvpView {

    void showCameraPreview();

    void showRecordedVideo(String filePath, boolean savingAllowed);

    EffectEngine createVideoSession();

    MediaEncoder.MediaEncoderListener getMediaEncoderListener();

    CameraGLView.FrameParams getSurfaceMetrics();

    void showEffects(List<? extends EffectItem> list, int effectType);

    void setControlsEnabled(boolean enabled);

    void showLoadError();

    void showRecordingPrompt();
}
