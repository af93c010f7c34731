package com.cysavik.ui.activity;

import android.content.Context;
import android.media.AudioManager;

/**
 * Pauses other players while the chat plays media by holding transient audio focus, and lets
 * them resume by giving the focus back.
 */
final class MediaPlayerHelper {
    private static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };

    private MediaPlayerHelper() {
    }

    static void pause(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    static void resume(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
