/*
 * Audio-call screen built on the shared conversation fragment. It routes the speaker toggle
 * between speaker phone and earpiece, reports audio-specific analytics, and has a button that
 * turns the call into a video call. The switch button starts disabled. It is enabled one second
 * after acceptance, whether the call was accepted before the view was built or acceptance arrives
 * later through callAccepted.
 */
package com.dalromex.ui.fragments;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.dalromex.CallSessionManager;
import com.dalromex.LocalAppRTCAudioManager;
import com.dalromex.core.AppRTCAudioManager;

public class AudioConversationFragment extends BaseConversationFragment {
    private static final String TAG = "AudioConversationFragment";
    protected CustomImageView mSwitchType;

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        final LocalAppRTCAudioManager appRTCAudioManager = CallSessionManager.getInstance().getAppRTCAudioManager();
        new StringBuilder("appRTCAudioManager.getSelectedAudioDevice() ").append(appRTCAudioManager.getSelectedAudioDevice());
        // The toggle mirrors the current routing: it is checked only when speaker phone is
        // selected, and it stays disabled until the audio manager reports it is initialized.
        mDynamicToggle.setChecked(appRTCAudioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        AppUtils.setViewEnabled(mDynamicToggle, appRTCAudioManager.isInitialized());

        mSwitchType = (CustomImageView) view.findViewById(R.id.switch_type);
        mSwitchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Local video is enabled before the video offer goes out, and this button is then
                // disabled so a second tap cannot send another offer.
                CallSessionManager.getInstance().setLocalVideoEnabled(true);
                CallSessionManager.getInstance().offerVideoCall(false);
                AppUtils.setViewEnabled(mSwitchType, false);

                mCallActivity.showVideoFragment();
                // A wired headset keeps its routing; any other device is moved to speaker phone
                // for the video screen.
                if (appRTCAudioManager.getSelectedAudioDevice() != AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                    appRTCAudioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, true, true);
                }
            }
        });
        AppUtils.setViewEnabled(mSwitchType, false);
        // Covers a call already accepted when the view is built; otherwise callAccepted performs
        // the same delayed enable.
        if (CallSessionManager.getInstance().isCallAccepted())
            mSwitchType.postDelayed(() -> AppUtils.setViewEnabled(mSwitchType, true), 1000);
    }

    @Override
    public void callAccepted() {
        super.callAccepted();
        GoogleAnalyticsTracker.sendScreenView("Audio call successful");

        mSwitchType.postDelayed(() -> AppUtils.setViewEnabled(mSwitchType, true), 1000);
    }

    @Override
    protected void sendHangUpAnalytics() {
        GoogleAnalyticsTracker.sendEvent("Call", "Hang up", "Audio");
    }

    @Override
    public void onStart() {
        super.onStart();

        CallSessionManager.getInstance().startLightSensorListener();
    }

    @Override
    protected void handleSwitchAudioChannel(@NonNull LocalAppRTCAudioManager appRTCAudioManager) {
        String action;
        // ToggleButton flips its checked state before the click listener runs, so isChecked here
        // is the state the user just chose.
        if (mDynamicToggle.isChecked()) {
            appRTCAudioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, true, true);
            action = "Speaker button pressed";
        } else {
            appRTCAudioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE, true, true);
            action = "Speaker button don't pressed";
        }
        GoogleAnalyticsTracker.sendEvent("Call", action);
    }

    @Override
    protected void setEnabledDynamicToggle() {
        AppUtils.setViewEnabled(mDynamicToggle, true);
    }

    @Override
    protected void handleConnectedToRoom() {
        super.handleConnectedToRoom();
        setEnabledDynamicToggle();
    }

    @Override
    protected TextView getTitleView() {
        // The title shares the chronometer view, so the call-state text and the running timer
        // appear in the same place.
        return mCallTime;
    }

    @Override
    @StringRes
    protected int getTitle() {
        return R.string.calling;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_conversation_audio;
    }
}
