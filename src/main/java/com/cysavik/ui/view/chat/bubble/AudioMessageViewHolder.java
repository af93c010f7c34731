/*
 * Shows a voice message with a play button, seek bar, elapsed time and download controls,
 * mirroring the shared VoiceMessagePlayer singleton. bind registers the holder as that player's
 * PlaybackListener for the message's internal id and chooses between the download view and the
 * playable view. If this message is the one loaded in the player, bind also restores its duration,
 * position and icon. After that the player's callbacks switch icons and views. A Handler loop
 * started by updateSeekProgress refreshes the seek bar every 50 ms until onPlaybackStopped, or a
 * bind to another message, removes it. The context must be a ChatActivity.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.ui.view.circle_progress.CircularProgressView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.util.AppFonts;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class AudioMessageViewHolder extends MessageViewHolder implements VoiceMessagePlayer.PlaybackListener {
    private static final String TAG = "c";


    /**
     * Bound to the looper of the thread that constructs the holder, and progressUpdater runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Re-posts itself through updateSeekProgress, so a single post keeps the refresh going until
     * removeCallbacks is called.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateSeekProgress();
        }
    };

    private final ImageView playButton;
    private final CircularProgressView progressBar;
    private final ImageView downloadButton;
    private final TextView timeText;
    private final ImageView cancelButton;

    /**
     * While this message is the player's current one, progress is in player milliseconds.
     * Otherwise it is a 0 to 1000 placeholder set in bind.
     */
    public final SeekBar seekBar;
    public Message message;

    private OnItemDownloadListener<Message> downloadListener = null;

    private HelveticaTextView sizeText;
    private HelveticaTextView progressText;
    final LinearLayout audioContainer;

    AudioMessageViewHolder(Context context, View itemView, ActionModeListener actionModeListener,
                           MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, itemView, actionModeListener, positionTracker);

        downloadListener = listener;

        audioContainer = (LinearLayout) itemView.findViewById(R.id.audio_container);

        timeText = (TextView) itemView.findViewById(com.cysavik.cnsn.R.id.time);
        AppFonts.getInstance().applyRegularTypeface(timeText);
        seekBar = (SeekBar) itemView.findViewById(R.id.seekBar);
        playButton = (ImageView) itemView.findViewById(R.id.play);

        downloadButton = (ImageView) itemView.findViewById(R.id.download_btn);
        cancelButton = (ImageView) itemView.findViewById(R.id.download_cancel_btn);
        sizeText = (HelveticaTextView) itemView.findViewById(R.id.size);
        progressText = (HelveticaTextView) itemView.findViewById(R.id.download_progress);
        progressBar = (CircularProgressView) itemView.findViewById(com.cysavik.cnsn.R.id.progress_bar);

        seekBar.setOnTouchListener((v, event) -> {
            // On release, a tap outside selection is passed on to the seek bar. A selection toggle
            // instead ends the action mode when nothing is selected, or refreshes it.
            if(event.getAction() == MotionEvent.ACTION_UP){
                new StringBuilder(" action app: ").append(actionModeListener.getSelectedItems().size());
                if (!actionModeListener.tapSelection(AudioMessageViewHolder.this)) {
                    v.onTouchEvent(event);
                }
                else {
                    if (actionModeListener.getSelectedItems().size() == 0) {
                        ((ChatActivity) this.context).finishActionMode();
                    }
                    else {
                        ((ChatActivity) this.context).invalidateActionMode();
                    }
                }
                // The up event is always consumed here.
                return true;
            }
            else {
                // Other events reach the seek bar only when the holder is not activated. When it
                // is, they are swallowed, so the bar cannot be dragged during selection.
                if (!this.activated) {
                    v.onTouchEvent(event);
                }
                else {
                    return true;
                }
            }
            return false;
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    VoiceMessagePlayer instance = VoiceMessagePlayer.getInstance();
                    long internalId = message.getInternalId();
                    // Seeks only when the player has this very message loaded, and a
                    // currentMessageId of 0 means none is loaded. Dragging another message's bar
                    // only moves that bar, and startPlayback later uses the position as its start
                    // point.
                    if (instance.player != null && instance.currentMessageId != 0 && internalId == instance.currentMessageId)
                        instance.player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        playButton.setOnClickListener(v -> {
            if (!actionModeListener.tapSelection(AudioMessageViewHolder.this)) {
                startPlayback();
            }
            else {
                if (actionModeListener.getSelectedItems().size() == 0) {
                    ((ChatActivity) this.context).finishActionMode();
                }
                else {
                    ((ChatActivity) this.context).invalidateActionMode();
                }
            }
        });
    }

    /**
     * Starts the shared player from the seek bar's current position and then records the message
     * as played.
     */
    private void startPlayback() {
        VoiceMessagePlayer.getInstance().play(message, 3, seekBar.getProgress());
        MessageStatusMarker.getInstance().markPlayed(message);
    }

    @Override
    public void bind(Message message, int progress, final boolean forwarded, boolean avatarVisible) {
        super.bind(message, avatarVisible);
        // Registration is keyed by internal id, and the player's callbacks below drive this
        // holder's views.
        VoiceMessagePlayer.getInstance().registerListener(this, message.getInternalId());
        message.__setDaoSession(CacheDatabase2.getCallbacks());
        this.message = message;

        // Example: a size of 2500 shows as 2.5 with the mb string, formatted with the default
        // locale's decimal separator. A size of 1000 stays in the kb branch as 1000.
        long sz = message.getSize();
        if (sz > 1000) {
            double mb = sz / 1000.0;
            sizeText.setText(String.format(Locale.getDefault(), "%.1f", mb) + " " + context.getString(R.string.mb));
        } else
            sizeText.setText(sz + " " + context.getString(R.string.kb));

        boolean playNow = message.isPlayNow();
        // playNow is consumed once, and playback starts before the download state is checked.
        if (playNow) {
            message.setPlayNow(false);
            startPlayback();
        }
        new StringBuilder("isMediaDownloaded local ").append(message.getLocal_path());
        // Forwarded messages are treated as playable even without downloaded media.
        if (!message.isMediaDownloaded() && !forwarded) {
            playButton.setVisibility(View.GONE);
            // -1 shows the download button. Unless playback was just requested, it also starts a
            // download with force false.
            if (progress == -1) {
                onDownloadFailed();
                if (!playNow) {
                    downloadAudio(message, false);
                }
            } else if (progress > 0) {
                onDownloadStarted();
                progressText.setText(progress + "%");
                progressText.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }

        } else {
            showPlayable();
        }
        // Both button listeners are set on every bind because they capture the message being
        // bound. In selection mode a tap toggles selection through the superclass onClick instead.
        downloadButton.setOnClickListener(v -> {
            if (selectionController.enabled) {
                AudioMessageViewHolder.super.onClick(itemView);
            } else {
                downloadAudio(message, true);
            }
        });
        cancelButton.setOnClickListener(v -> {
            if (selectionController.enabled) {
                AudioMessageViewHolder.super.onClick(itemView);
            } else {
                // Cancellation is identified only by the message's hashCode. onDownloadFailed then
                // restores the download button, or the play button if the file is already there.
                EventBus.getDefault().post(new Event.IntHolder(message.hashCode()));
                onDownloadFailed();
            }
        });
        int duration;
        // This message is the one in the shared player, so its duration, position, icon and
        // download state are restored. onPlaybackStarted shows the pause icon and onItemTap the
        // play icon.
        if (VoiceMessagePlayer.getInstance().currentMessageId ==
                message.getInternalId()) {
            VoiceMessagePlayer voiceMessagePlayer = VoiceMessagePlayer.getInstance();
            // With no player instance the duration is taken as 0.
            duration =
                    voiceMessagePlayer.player == null ? 0 :
                            voiceMessagePlayer.player.getDuration();
            onDurationReady(duration);
            // This call also starts the 50 ms refresh loop.
            updateSeekProgress();
            if (VoiceMessagePlayer.getInstance().isPlaying)
                onPlaybackStarted();
            else
                onItemTap();
            new StringBuilder("bind ").append(VoiceMessagePlayer.getInstance().isDownloading);
            // The player's shared isDownloading flag chooses the view. The failed branch shows the
            // play button if the file already exists.
            if (VoiceMessagePlayer.getInstance().isDownloading) {
                onDownloadStarted();
            } else {
                onDownloadFailed();
            }
        } else {
            // Stops a loop that may still be running for the message this recycled holder showed
            // before.
            handler.removeCallbacks(progressUpdater);
            seekBar.setMax(1000);
            seekBar.setProgress(0);
            if (message.getAudio() != null && message.getAudio().getDuration() != 0) {
                // The rounded-up duration is shown, and a missing audio object or a zero duration
                // leaves the time blank.
                duration = message.getAudio().getCeilDuration();
                new StringBuilder("duration = ").append(message.getAudio().getDuration()).append(" ceil duration ").append(duration).append(" msg id = ").append(message.getId());
                timeText.setText(TimeFormatter.getInstance().getFormattedAudioTime(duration));
            } else {
                timeText.setText("");
            }
            onItemTap();
        }
    }

    /**
     * Starts the download only with storage permission and a live network, and force is passed on
     * to the permission check.
     */
    private void downloadAudio(Message message, boolean force) {
        if (checkStoragePermission(force)) {
            if (AppUtils.isNetworkAvailableNow()) {
                // downloadListener must be non-null here, because it is called without a check.
                downloadListener.onItemDownload(message);
                onDownloadStarted();
            }
            else {
                MessageHelper.showToastInContext(context, context.getString(R.string.error_network_fail));
            }
        }
    }

    @Override
    public void onPlaybackStarted() {
        new StringBuilder("Play id = ").append(message.getId());
        message.getIs_mine();
        playButton.setImageResource(R.drawable.pause_sound_mine);
    }

    @Override
    public void onItemTap() {
        message.getIs_mine();
        playButton.setImageResource(R.drawable.play_sound_mine);
    }

    @Override
    public void onDurationReady(final int duration) {
        // Example: a 10000 ms clip gives a max of 9800, so the bar fills 200 ms before the end and
        // later positions clamp to the max.
        seekBar.setMax(duration - 200);
    }

    @Override
    public void onPlaybackReady() {
        // Starts the refresh loop now that the player can report positions.
        updateSeekProgress();
    }

    @Override
    public void onPlaybackStopped() {
        new StringBuilder(" stopSeekUpdation id = ").append(message.getId());
        // Stops the loop, then resets the time to the full rounded duration and the bar to 0.
        handler.removeCallbacks(progressUpdater);
        timeText.setText(TimeFormatter.getInstance().getFormattedAudioTime(message.getAudio() == null ? 0 : message.getAudio().getCeilDuration()));
        seekBar.setProgress(0);
        // Refreshes the download views: if the file is present this shows the play button.
        onDownloadFailed();
        message.getIs_mine();
        playButton.setImageResource(R.drawable.play_sound_mine);
    }

    @Override
    public void onDownloadFailed() {
        new StringBuilder("stopDownload isMediaDownloaded ").append(message.isMediaDownloaded());
        // Doubles as a refresh: downloaded media shows the playable view, and otherwise the
        // download button and size return.
        if (message.isMediaDownloaded()) {
            showPlayable();
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            sizeText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDownloadStarted() {
        downloadButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        // The size stays visible while downloading, next to the percentage.
        sizeText.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadCompleted() {
        showPlayable();
        message.getIs_mine();
        // Shows the pause icon, the same one onPlaybackStarted sets.
        playButton.setImageResource(R.drawable.pause_sound_mine);
    }

    private void updateSeekProgress(){
        // Only the current message copies the player position into the bar and time text.
        if (message.getInternalId() == VoiceMessagePlayer.getInstance().currentMessageId) {
            seekBar.setProgress(VoiceMessagePlayer.getInstance().getCurrentPosition());
            timeText.setText(TimeFormatter.getInstance().getFormattedAudioTimeMillis(VoiceMessagePlayer.getInstance().getCurrentPosition()));
        }
        // Re-posts even when the message is not current, so the loop runs until removeCallbacks.
        handler.postDelayed(progressUpdater, 50);
    }

    private void showPlayable() {
        playButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        sizeText.setVisibility(View.GONE);
    }
}
