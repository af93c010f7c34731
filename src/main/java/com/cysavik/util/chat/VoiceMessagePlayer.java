/*
 * Plays voice-message audio through one shared MediaPlayer, one message at a time, and drives
 * PlaybackListener callbacks keyed by each message's internal id. play toggles between starting
 * and pausing the current message, and stops the previous message when another one is chosen. When
 * no local file exists, play downloads the audio through DownloadClient and starts playback on
 * completion, but only if that message is still current. The light sensor manager calls back
 * through AudioChecker to move playback between the music stream and another stream with the
 * speakerphone off, resuming from the same position. Audio mode and speakerphone state are saved
 * before a non-voice-call stream starts. They are restored when playback stops with restore
 * requested, unless a call is in progress.
 */
package com.cysavik.util.chat;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.util.LongSparseArray;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.exception.FatalException;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.AlreadyLoadingException;
import com.cysavik.service.download.exception.DuplicateDownloadException;
import com.cysavik.service.download.tasks.MessageDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;
import com.cysavik.util.PermissionUtils;
import com.cysavik.util.ProgressObserver;

import com.dalromex.CallSessionManager;
import com.dalromex.LightSensorManager;

import de.greenrobot.event.EventBus;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;

public class VoiceMessagePlayer implements LightSensorManager.AudioChecker {
    static final String TAG = "a";

    /**
     * Set true when play starts, resumes or finishes downloading a message. It is cleared on pause
     * and when stopPlayer releases the player.
     */
    public boolean isPlaying = false;
    public boolean isDownloading = false;
    /**
     * Id of the message a download was started for. onComplete starts playback only if this still
     * equals currentMessageId.
     */
    long pendingMessageId;

    /**
     * Created lazily without locking. The first getInstance call is expected to supply the
     * downloader; later calls return the same object and ignore the argument.
     */
    private static VoiceMessagePlayer instance;

    public MediaPlayer player;
    /**
     * Internal id of the message being played or downloaded. The value 0 means none, and both play
     * and stopPlayer test for it.
     */
    public long currentMessageId;
    private DownloadClient downloader;
    public CompositeDisposable compositeDisposable;

    private LightSensorManager lightSensorManager;
    private AudioManager audioManager;

    String localPath;
    Message message;
    /**
     * Keyed by message internal id. Every callback is looked up by currentMessageId, so a message
     * without a registered listener gets no callbacks.
     */
    public LongSparseArray<PlaybackListener> listeners;
    /**
     * Stream the current player was built with. Every stop resets it to STREAM_MUSIC, and
     * onLightSensorChanged compares it with the sensor's value.
     */
    private int streamType;
    /**
     * Set when the mode and speakerphone state are saved, and cleared when they are restored, so
     * each save is restored at most once.
     */
    public boolean audioSettingsChanged;
    public int savedAudioMode;
    private boolean speakerphoneWasOn;

    /**
     * Applied only when a new MediaPlayer is prepared. A paused player resumes from where it
     * paused.
     */
    private int seekPosition;

    public static VoiceMessagePlayer getInstance(DownloadClient downloadClient) {
        if (instance == null) {
            instance = new VoiceMessagePlayer(downloadClient);
        }
        return instance;
    }

    public static VoiceMessagePlayer getInstance() {
        if (instance == null) {
            // Reached only when no call with a downloader came first, so the instance is built
            // with a null downloader.
            CysavikApp.reportNonFatal(new FatalException("AudioManager init with Null Downloader"));
            instance = new VoiceMessagePlayer(null);
        }
        return instance;
    }

    private VoiceMessagePlayer(DownloadClient downloadClient) {
        downloader = downloadClient;
        compositeDisposable = new CompositeDisposable();
        if (listeners != null) {
            listeners.clear();
        }
        lightSensorManager = new LightSensorManager(CysavikApp.getInstance().getApplicationContext());
        lightSensorManager.setLightBound(20);
        lightSensorManager.setAccuracy(2);
        audioManager = ((AudioManager) CysavikApp.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        listeners = new LongSparseArray<>();
    }

    /**
     * A new MediaPlayer is built only when none exists. A paused player skips setup: the sensor is
     * re-armed and the player started again.
     */
    private void startPlayer(int iStreamType) {


        try {
            if (player == null) {
                player = new MediaPlayer();
                player.setAudioStreamType(iStreamType);
                streamType = iStreamType;
                // Settings are saved only for streams other than the voice-call stream. The
                // voice-call path is entered after stopPlayer(false), which keeps the values saved
                // for the earlier playback, so the final restore returns to the state from before
                // playback began.
                if (streamType != AudioManager.STREAM_VOICE_CALL) {
                    audioSettingsChanged = true;
                    savedAudioMode = audioManager.getMode();
                    speakerphoneWasOn = audioManager.isSpeakerphoneOn();
                }
                applyAudioSettings(false);
                player.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
                new StringBuilder("Player setDataSource = ").append(localPath);
                player.setDataSource(localPath);
                // prepare() is synchronous, so the duration is known right after it. The seek
                // happens before start, so playback begins at seekPosition.
                player.prepare();
                listeners.get(currentMessageId).onDurationReady(player.getDuration());
                player.seekTo(seekPosition);
                listeners.get(currentMessageId).onPlaybackReady();
            }
            lightSensorManager.setAudioChecker(this);
            lightSensorManager.start();
            player.start();

        } catch (Exception pE) {
            CysavikApp.reportNonFatal(pE);
            // A permission-denied failure while write-storage permission is missing posts an
            // event. Any other failure is only reported.
            if (pE.getMessage() != null && pE.getMessage().contains("EACCES") && !PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                EventBus.getDefault().post(new Event.IndexFlagEvent(-1, true));
            }
        }
    }

    public final void onPause() {
        try {
            new StringBuilder("onPause player exist=").append(player != null).append(" streamType = ").append(streamType);
            // Playback on the voice-call stream keeps running on pause. Any other playback is
            // stopped with settings restored, including when the check itself throws.
            if (player != null && streamType == AudioManager.STREAM_VOICE_CALL) {
                return;
            }
            stopPlayer(true);

        } catch (Exception pE) {
            pE.printStackTrace();
            stopPlayer(true);
        }
    }

    /**
     * The sensor is always stopped and streamType reset, and settings are restored when asked,
     * even with nothing playing. The player is released and the id cleared only when a listener is
     * registered for the current id; otherwise player, isPlaying and currentMessageId keep their
     * values.
     */
    public final void stopPlayer(boolean pRestoreSettings) {
        lightSensorManager.stop();
        streamType = AudioManager.STREAM_MUSIC;
        if (pRestoreSettings) {
            applyAudioSettings(true);
        }
        if (currentMessageId == 0) {
            return;
        }
        if (listeners.get(currentMessageId) != null) {
            listeners.get(currentMessageId).onPlaybackStopped();
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            isPlaying = false;
            currentMessageId = 0;
        }
    }

    public final void play(Message pMessage, int pStreamType, int pSeekPosition) {

        // For the first message, the method adopts it. For a different message, it cancels the old
        // download (the task is keyed by the old message's hashCode), stops the old playback with
        // settings restored, then adopts the new one. The same message falls through to the toggle
        // below.
        if (currentMessageId == 0) {
            currentMessageId = pMessage.getInternalId();
            message = pMessage;
        } else if (currentMessageId != pMessage.getInternalId()) {

            if (isDownloading) {
                isDownloading = false;
                if (listeners.get(currentMessageId) != null) {
                    listeners.get(currentMessageId).onDownloadFailed();
                    downloader.cancelTask(message.hashCode());
                }
            }
            stopPlayer(true);
            new StringBuilder("REINITIALIZATION new id = ").append(pMessage.getId());
            currentMessageId = pMessage.getInternalId();
            message = pMessage;
        }

        // The local path is preferred; otherwise the audio's file URL is tried as a path. The
        // existence check then sends anything that is not an existing local file to the download
        // branch.
        localPath = pMessage.getLocal_path() != null ? pMessage.getLocal_path() : (pMessage.getAudio() != null ? pMessage.getAudio().getFile_url() : null);
        seekPosition = pSeekPosition;
        new StringBuilder("beforePlay exist = ").append(localPath != null);
        if (localPath != null && new File(localPath).exists()) {
            PlaybackListener playbackListener = listeners.get(currentMessageId);
            // Not playing starts or resumes playback. Playing pauses but keeps the player, so the
            // next call for this message resumes from the paused position.
            if (!isPlaying) {
                isPlaying = true;
                if (playbackListener != null) {
                    playbackListener.onPlaybackStarted();
                }
                startPlayer(pStreamType);
            } else {
                if (playbackListener != null) {
                    playbackListener.onItemTap();
                }
                if (player != null) {
                    player.pause();
                }
                lightSensorManager.stop();
                isPlaying = false;
            }
        } else {
            // Download branch. Nothing is queued when no listener is registered for the message,
            // although isDownloading is still set.
            isDownloading = true;
            pendingMessageId = currentMessageId;
            PlaybackListener playbackListener = listeners.get(currentMessageId);
            if (playbackListener != null) {
                playbackListener.onDownloadStarted();
                // Each callback compares this captured message with the field, so results for a
                // message the user has since switched away from are ignored.
                Message current = message;
                MessageDownloadTask listener = new MessageDownloadTask(current, new ProgressObserver() {

                    @Override
                    public void onNext(Object pProgress) {

                    }

                    @Override
                    public void onError(Throwable pE) {
                        if (current.equals(message)) {
                            // Duplicate and already-loading errors show no toast and leave
                            // playback state untouched. Any other error shows a toast and stops
                            // playback with settings restored.
                            if (!(pE instanceof DuplicateDownloadException) && !(pE instanceof AlreadyLoadingException)) {
                                MessageHelper.showStringToastDefault(R.string.error_download);
                                stopPlayer(true);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (current.equals(message)) {
                            message.setStatus(2);
                            message.setLocal_path(current.getLocal_path());
                            String localPath = current.getLocal_path();
                            long listenerMessageId = pendingMessageId;
                            // Playback starts on the music stream only when the download still
                            // belongs to the current id and a listener is registered.
                            // isDownloading is cleared either way.
                            if (currentMessageId == listenerMessageId) {
                                VoiceMessagePlayer.this.localPath = localPath;
                                if (listeners.get(currentMessageId) != null) {
                                    listeners.get(currentMessageId).onDownloadCompleted();
                                    isPlaying = true;
                                    startPlayer(AudioManager.STREAM_MUSIC);
                                }
                            }
                            isDownloading = false;
                        }
                    }
                }, false);

                compositeDisposable.add(listener.getSubscriber());
                downloader.addTask(listener);
            }
        }
    }

    private void applyAudioSettings(boolean pRestore) {
        // During an active call the mode is left alone in both directions, and
        // audioSettingsChanged stays set, so a later stop outside the call can still restore it.
        if (CallSessionManager.getInstance().isCalling()) {
            return;
        }
        if (pRestore) {
            if (audioSettingsChanged) {
                new StringBuilder("audioachannel restoreAudioSettings mode ").append(savedAudioMode).append(" mic ").append(speakerphoneWasOn);
                audioSettingsChanged = false;
                // Example: a saved MODE_IN_COMMUNICATION is restored as MODE_NORMAL, and any other
                // saved mode is restored unchanged. savedAudioMode then goes back to MODE_NORMAL.
                int mode = savedAudioMode == AudioManager.MODE_IN_COMMUNICATION ? AudioManager.MODE_NORMAL : savedAudioMode;
                AppUtils.setAudioModeSafe(audioManager, mode);
                audioManager.setSpeakerphoneOn(speakerphoneWasOn);
                savedAudioMode = AudioManager.MODE_NORMAL;
            }
        } else {
            // Any stream other than music gets communication mode with the speakerphone off. Music
            // gets normal mode with the speakerphone on.
            if (streamType != AudioManager.STREAM_MUSIC) {
                AppUtils.setAudioModeSafe(audioManager, AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
            } else {
                AppUtils.setAudioModeSafe(audioManager, AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    public final int getCurrentPosition() {
        // Returns 0 when no player exists, for example after a stop.
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void onLightSensorChanged(int pNewStreamType) {
        // Example: music playback is at 4200 ms and the sensor reports the voice-call stream.
        // Position 4200 is captured before the player is released, the player is stopped without
        // restoring settings, and play restarts the message on the new stream at 4200. If the
        // sensor reports music instead, playback only stops.
        if (pNewStreamType != streamType) {
            int currentPosition = player.getCurrentPosition();
            new StringBuilder("onLightSensorChanged type ").append(pNewStreamType).append(" current = ").append(streamType);
            stopPlayer(false);
            if (pNewStreamType != AudioManager.STREAM_MUSIC) {
                play(message, pNewStreamType, currentPosition);
            }
        }
    }

    public final void registerListener(PlaybackListener pListener, long pListenerMessageId) {
        // A second listener for the same id replaces the first.
        listeners.put(pListenerMessageId, pListener);
    }

    public interface PlaybackListener {
        void onPlaybackStopped();

        void onItemTap();

        void onDurationReady(int pDuration);

        void onPlaybackStarted();

        void onDownloadStarted();

        void onPlaybackReady();

        void onDownloadFailed();

        void onDownloadCompleted();
    }

    private void onPlaybackCompleted(MediaPlayer pMp) {
        // When the file plays to its end, the player is stopped and released and the audio
        // settings are restored.
        stopPlayer(true);
    }
}
