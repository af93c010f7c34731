/*
 * Shows an audio sticker bubble with a play button, a circular playback progress and a download
 * spinner, all driven by callbacks from the shared VoiceMessagePlayer. bind registers this holder
 * with the player under the message's internal id, resets the playback views when the player is on
 * another message, and wires the play button so that a tap plays the sticker unless selection
 * consumes the tap. The player then reports download and playback events through the
 * PlaybackListener methods, which toggle the button and the views. While playback runs, a Handler
 * reposts updateProgress every 50 ms to copy the player's position into the donut, until
 * onPlaybackStopped or a rebind for another message cancels it.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.tutor.TutorHandler;

public class AudioStickerViewHolder extends StickerViewHolder implements VoiceMessagePlayer.PlaybackListener {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the holder.
     */
    private final Handler handler;
    /**
     * One runnable instance is kept so that removeCallbacks cancels exactly the posts made by
     * updateProgress.
     */
    private final Runnable progressRunnable;
    private ImageView playButton;
    private DonutProgress progressDonut;
    private ProgressBar downloadProgress;
    /**
     * Read only to choose the analytics category in playSticker.
     */
    protected boolean isGroup;

    private View audioLayout;
    public AudioStickerViewHolder(Context context,
                                   View itemView,
                                   ActionModeListener selectionController,
                                   MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, boolean isGroup) {
        super(context, itemView, selectionController, positionTracker);
        handler = new Handler();
        progressRunnable = this::updateProgress;

        playButton = ((ImageView) itemView.findViewById(R.id.play_btn));
        progressDonut = ((DonutProgress) itemView.findViewById(R.id.audio_attach_download_progress));
        downloadProgress = ((ProgressBar) itemView.findViewById(R.id.audio_download_progress));
        this.isGroup = isGroup;
        // Tints the indeterminate spinner with the app colour using MULTIPLY.
        downloadProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.app_color),
                PorterDuff.Mode.MULTIPLY);
        audioLayout = itemView.findViewById(R.id.audio_layout);


    }

    @Override
    public void bind(final Message message, int highlightPosition, boolean avatarVisible, boolean animate) {
        super.bind(message, highlightPosition, avatarVisible, animate);

        // Done on every bind because a recycled holder may now show a different message.
        VoiceMessagePlayer.getInstance().registerListener(this, message.getInternalId());

        // A recycled holder may still show play state from an earlier message, so the progress
        // loop is cancelled and the button and donut are reset here; when the player is on this
        // message, the current state is left as it is.
        if (message.getInternalId() != VoiceMessagePlayer.getInstance().currentMessageId) {
            handler.removeCallbacks(progressRunnable);
            playButton.setSelected(false);
            progressDonut.setVisibility(View.GONE);
        }

        // stickerPreview is inherited; the audio controls are shown only while its playing flag is
        // set.
        if (stickerPreview.playing) {
            audioLayout.setVisibility(View.VISIBLE);
        } else {
            audioLayout.setVisibility(View.GONE);
        }

        // Hidden on every bind; onDownloadStarted shows it again.
        downloadProgress.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result means selection mode took the tap: the action mode is then
                // finished if nothing is left selected, and refreshed otherwise.
                if (!selectionController.tapSelection(AudioStickerViewHolder.this)) {
                    TutorHandler tutor = TutorHandler.getInstance();

                    // On either of the two audio-sticker tutorial screens, delayChanged is set
                    // before playback starts.
                    if (tutor.isTutorial && (tutor.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_2 || tutor.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_3)) {
                        tutor.delayChanged = true;
                    }

                    playSticker(message, true);
                } else {
                    if (selectionController.getSelectedItems().size() == 0) {
                        ((ChatActivity) context).finishActionMode();
                    } else {
                        ((ChatActivity) context).invalidateActionMode();
                    }
                }
            }
        });

        // playNow is a one-shot flag, cleared before playing so that a later rebind of the same
        // Message does not start it again; this automatic start sends no analytics.
        if (message.isPlayNow()) {
            message.setPlayNow(false);
            playSticker(message, false);
        }
    }

    /**
     * Starts playback through the player, marks the message played, and sends an analytics event
     * only when the caller passes true.
     */
    private void playSticker(Message message, boolean analyticsGogogogo) {

        VoiceMessagePlayer.getInstance().play(message, 3, 0);
        // Read before markPlayed runs, so the event reflects the state from before this play was
        // marked.
        boolean isServerPlayed = message.isServerPlayed();

        MessageStatusMarker.getInstance().markPlayed(message);


        // Example: a received group message that is not yet server-played sends the action
        // "Special sticker played (unique)" with category "Group"; an own private message sends
        // "Special sticker played" with "Sender Private".
        if (analyticsGogogogo) {
            String category = "";
            String customAction = "";
            if (message.getIs_mine()) {
                customAction = "Special sticker played";
                category = isGroup ? "Sender Group" : "Sender Private";

            } else {
                if (isServerPlayed) {
                    customAction = "Special sticker played";
                    category = isGroup ? "Receiver Group" : "Receiver Private";
                } else {
                    customAction = "Special sticker played (unique)";
                    category = isGroup ? "Group" : "Private";
                }
            }
            String screen = "Chat room";
            GoogleAnalyticsTracker.sendEvent(screen, customAction, category);
        }
    }

    /**
     * The position is copied only while the player is on this message, but the method reposts
     * itself every 50 ms regardless; the loop ends only through removeCallbacks in
     * onPlaybackStopped or bind.
     */
    private void updateProgress() {
        if (message.getInternalId() == VoiceMessagePlayer.getInstance().currentMessageId) {
            progressDonut.setProgress(VoiceMessagePlayer.getInstance().getCurrentPosition());
        }
        handler.postDelayed(progressRunnable, 50);
    }

    @Override
    public final void onPlaybackStarted() {
        playButton.setSelected(true);
    }

    @Override
    public final void onItemTap() {
        playButton.setSelected(false);
    }

    @Override
    public final void onDurationReady(int duration) {
        // Sets the scale that the positions written by updateProgress are drawn against.
        progressDonut.setMax(duration);
    }

    @Override
    public final void onPlaybackReady() {
        playButton.setSelected(true);

        // A text size of zero keeps the donut from drawing its progress text, so only the ring
        // shows.
        progressDonut.setTextSize(0f);
        progressDonut.setVisibility(View.VISIBLE);
        updateProgress();
    }

    @Override
    public final void onPlaybackStopped() {
        // Stops the 50 ms loop before hiding the donut, so no further progress updates are posted.
        handler.removeCallbacks(progressRunnable);

        playButton.setSelected(false);
        progressDonut.setVisibility(View.GONE);
    }

    @Override
    public final void onDownloadStarted() {
        downloadProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDownloadFailed() {
        downloadProgress.setVisibility(View.GONE);
    }

    @Override
    public final void onDownloadCompleted() {
        downloadProgress.setVisibility(View.GONE);
        // After a download, playback starts without analytics, as it does for playNow.
        playSticker(message, false);
    }


}
