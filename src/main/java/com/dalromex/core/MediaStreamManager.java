package com.dalromex.core;

import android.content.Context;
import android.media.AudioManager;

import org.webrtc.VideoTrack;

/**
 * The audio and video of one call: microphone on or off, the local and remote video tracks, the
 * camera in use and the audio output.
 */
public class MediaStreamManager {

    public interface RTCClientVideoTracksCallbacks {
        void onLocalVideoTrackReceive(VideoTrack videoTrack);

        void onRemoteVideoTrackReceive(VideoTrack videoTrack);
    }

    private final Context context;
    private boolean audioEnabled = true;
    private boolean frontCamera = true;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private RTCClientVideoTracksCallbacks videoTracksCallbacks;

    public MediaStreamManager(Context context) {
        this.context = context;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /** Starts the local video (camera) and hands its track to the video callbacks. */
    public synchronized void initLocalVideo() {
        if (localVideoTrack == null) {
            localVideoTrack = new VideoTrack();
            if (videoTracksCallbacks != null) {
                videoTracksCallbacks.onLocalVideoTrackReceive(localVideoTrack);
            }
        }
    }

    /** The other user's video arrived. */
    synchronized void initRemoteVideo() {
        if (remoteVideoTrack == null) {
            remoteVideoTrack = new VideoTrack();
            if (videoTracksCallbacks != null) {
                videoTracksCallbacks.onRemoteVideoTrackReceive(remoteVideoTrack);
            }
        }
    }

    public VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public VideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    public void setLocalVideoEnabled(boolean enabled) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
        }
    }

    public void setRemoteVideoEnabled(boolean enabled) {
        if (remoteVideoTrack != null) {
            remoteVideoTrack.setEnabled(enabled);
        }
    }

    /** New callbacks get the tracks that already exist. */
    public synchronized void setRTCClientVideoTracksCallbacks(RTCClientVideoTracksCallbacks callbacks) {
        videoTracksCallbacks = callbacks;
        if (callbacks != null) {
            if (localVideoTrack != null) {
                callbacks.onLocalVideoTrackReceive(localVideoTrack);
            }
            if (remoteVideoTrack != null) {
                callbacks.onRemoteVideoTrackReceive(remoteVideoTrack);
            }
        }
    }

    /** Front camera to back and back again. */
    public void switchCameraInput() {
        frontCamera = !frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /** Speaker to earpiece and back again. */
    public void switchAudioOutput() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        }
    }

    void release() {
        setRTCClientVideoTracksCallbacks(null);
        localVideoTrack = null;
        remoteVideoTrack = null;
    }
}
