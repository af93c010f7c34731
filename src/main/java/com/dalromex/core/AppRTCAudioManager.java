package com.dalromex.core;

/**
 * Audio routes of a call and the listeners told when the route or the wired headset changes.
 * The routing itself is done by {@link com.dalromex.LocalAppRTCAudioManager}.
 */
public final class AppRTCAudioManager {

    public static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice audioDevice);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private AppRTCAudioManager() {
    }
}
