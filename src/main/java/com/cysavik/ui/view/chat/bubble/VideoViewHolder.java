/*
 * Outgoing video bubble that drives transcoding and shows its progress. bind may queue a transcode
 * task, attaches a TrimView progress listener to the transcoder's single shared listener slot,
 * loads the thumbnail from disk cache and then the image loader, and applies the download state
 * for sent messages. A successful decode sets the message to STATE_DURING and starts MessageSender
 * with it; a failed or incomplete one posts a MessageErrorEvent. setStatusVisibility switches
 * between the progress and upload views and the play button, restoring the formatted duration when
 * progress is hidden.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.model.Video.TrimView;
import com.cysavik.service.MessageSender;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppFonts;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.image.ImageOptions;
import com.cysavik.util.video.VideoTranscoder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Locale;

public class VideoViewHolder extends DownloadableMediaViewHolder {
    private static final String TAG3 = "ae";
    private final CustomImageView thumbnail;
    protected final ProgressBar defaultProgress;
    /**
     * This holder's progress listener; null when none is attached, and cleared once the video is
     * decoded or the transcoder calls start or stop.
     */
    TrimView progressCallback;
    final ProgressBar horizontalProgress;
    private final TextView date;
    /**
     * Set in bind and written back to the duration text by setStatusVisibility, replacing any
     * percentage shown during transcoding.
     */
    private String formattedDuration;

    public VideoViewHolder(Context context, View itemView, ActionModeListener actionModeListener,
                           MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, itemView, actionModeListener, positionTracker, listener);
        this.thumbnail = (CustomImageView) itemView.findViewById(R.id.image);
        this.defaultProgress = (ProgressBar) itemView.findViewById(com.cysavik.cnsn.R.id.default_progress);
        this.horizontalProgress = (ProgressBar) itemView.findViewById(com.cysavik.cnsn.R.id.horizontal_progress);
        this.date = (TextView) itemView.findViewById(com.cysavik.cnsn.R.id.date);

        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(this.date);
        // Download is enabled for video; the image holder turns it off.
        this.downloadEnabled = true;
    }


    @Override
    public final void bind(Message message, int type, boolean next, boolean new_block) {
        // The base bind runs first, wiring the icon and downloading layout before the thumbnail
        // and its listeners.
        super.bind(message, type, next, new_block);
        if (message.getVideo() != null) {

            // A task is queued only when the transcoder queue is empty and the status is
            // STATE_TRANSCODING.
            // Rebinding therefore never stacks tasks. A message bound while any task is queued is
            // not enqueued on that bind.
            if (VideoTranscoder.TranscoderHolder.getInstance().taskQueue.size() == 0
                    && message.getStatus().intValue() == Message.STATE_TRANSCODING) {
                // The callbacks capture this bind's message, so the result is applied to that
                // message even if the holder is rebound meanwhile.
                VideoTranscoder.TranscoderHolder.getInstance().enqueue(new VideoTranscoder.TranscodeTask(
                        message.getVideo(),
                        video -> onVideoDecoded(message, video),
                        video -> onVideoDecodeFailed(message, video)));
            }

            // Once decoded, the shared listener slot is cleared only if it still holds this
            // holder's listener, so another holder's listener is left in place.
            if (message.getVideo().isDecoded()) {
                if (VideoTranscoder.TranscoderHolder.getInstance().listener == progressCallback) {
                    VideoTranscoder.TranscoderHolder.getInstance().listener = null;
                }
                progressCallback = null;
                horizontalProgress.setVisibility(View.GONE);
            } else if (message.getStatus().intValue() != Message.STATE_NOT_SENT) {
                // STATE_DURING is the status onVideoDecoded sets before starting the upload, so
                // the transcoding bar is hidden then.
                if (message.getStatus().intValue() == Message.STATE_DURING) {
                    horizontalProgress.setVisibility(View.GONE);
                } else {
                    // Reattach this holder's transcoding progress listener, creating it on first use
                    if (progressCallback != null && VideoTranscoder.TranscoderHolder.getInstance().listener != progressCallback) {
                        // The transcoder keeps one listener, so whichever holder attaches last
                        // receives the progress updates.
                        VideoTranscoder.TranscoderHolder.getInstance().listener = progressCallback;
                    } else if (progressCallback == null) {
                        progressCallback = new TrimView() {
                            @Override
                            public void start() {
                                ((ChatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // start forces the display to 100% and then hides the bar
                                        // in favour of the indeterminate spinner.
                                        int position = 100;
                                        durationText.setText(String.format(Locale.US, "%d%%", position));
                                        horizontalProgress.setProgress(position);

                                        horizontalProgress.setVisibility(View.GONE);
                                        defaultProgress.setVisibility(View.VISIBLE);

                                        // Detaches from the transcoder so later progress reaches
                                        // no holder until one reattaches.
                                        VideoTranscoder.TranscoderHolder.getInstance().listener = null;

                                        progressCallback = null;
                                    }
                                });
                            }

                            @Override
                            public void stop() {
                                ((ChatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // stop hides the bar and detaches without showing the
                                        // spinner.
                                        horizontalProgress.setVisibility(View.GONE);

                                        VideoTranscoder.TranscoderHolder.getInstance().listener = null;

                                        progressCallback = null;
                                    }
                                });
                            }

                            @Override
                            public void seekTo(final int position) {
                                ((ChatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The first tick after the spinner is shown swaps it for
                                        // the bar and reveals the upload button; later ticks only
                                        // update the value.
                                        if (defaultProgress.getVisibility() == View.VISIBLE) {
                                            horizontalProgress.setVisibility(View.VISIBLE);
                                            defaultProgress.setVisibility(View.GONE);


                                            uploadButton.setVisibility(View.VISIBLE);
                                        }
                                        // Locale.US keeps the digits ASCII; position 42 shows as
                                        // "42%" and sets the bar to 42.
                                        durationText.setText(String.format(Locale.US, "%d%%", position));
                                        horizontalProgress.setProgress(position);
                                    }
                                });
                            }
                        };
                        // Newly created listeners are registered right away.
                        VideoTranscoder.TranscoderHolder.getInstance().listener = progressCallback;
                    }
                }
            }

            // The tag holds the thumbnail URI last loaded successfully; loading runs only when it
            // is missing or differs, so rebinding the same message does not reload.
            String currentImage = (String) thumbnail.getTag();
            final String thumb = ChatMessages.getVideoThumbnail(message);
            formattedDuration = TimeFormatter.getInstance().getFormattedAudioTime(message.getVideo().getDuration());
            new StringBuilder("msgid=").append(message.getId()).append(" currentImage = ").append(currentImage).append(", thumb=").append(thumb);
            if (currentImage == null || !currentImage.equals(thumb)) {

                if (!TextUtils.isEmpty(message.getLocal_path())) {
                    // A locally cached thumbnail keyed as "videothumb_" plus the local path's hash
                    // code plus ".jpeg" is shown first, before the image loader runs.
                    File file = ImageLoader.getInstance().getDiskCache().get("videothumb_" + message.getLocal_path().hashCode() + ".jpeg");
                    new StringBuilder("file exist ").append(file.exists());
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        thumbnail.setImageBitmap(bitmap);
                    }
                }

                if (thumb != null) {
                    final DisplayImageOptions options = ImageOptions.DisplayOptions.getInstance().galleryOptions;
                    ImageLoader.getInstance().displayImage(thumb, thumbnail, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The tag is set only on successful load, so a failed load is retried
                            // on the next bind.
                            thumbnail.setTag(thumb);
                        }
                    });
                }
            }

            // Thumbnail taps follow the same delegate-or-event rule as the base holder's media
            // click.
            thumbnail.setOnClickListener(v -> onItemClick(message, v));
            thumbnail.setOnLongClickListener(this);

            // The download state is applied only for STATE_SENT.
            if (message.getStatus().intValue() == Message.STATE_SENT) {
                bindDownloadState(message);
            }
        }
    }

    private void onItemClick(Message message, View v) {
        // With delegateClick set, the tap goes to the base row click and no MessageEvent is
        // posted.
        if (delegateClick) {
            super.onClick(itemView);
            return;
        }
        EventBus.getDefault().post(new Event.MessageEvent(message));
    }

    /**
     * Runs as the transcoder's success callback on the transcoder's callback thread: a decoded
     * video moves the message to STATE_DURING and sends it to MessageSender with start type 1023.
     */
    private static void onVideoDecoded(final Message message, final ChatVideo item) throws Exception {
        new StringBuilder("tryToTranscodeAndResend; decoding complete callback thread ").append(Thread.currentThread().getName());
        if (item.isDecoded()) {
            message.setStatus(Message.STATE_DURING);
            try {
                message.refresh();
                Intent intent = new Intent(CysavikApp.getInstance().getApplicationContext(), MessageSender.class);
                intent.putExtra("start_type", 1023);
                intent.putExtra("message", message);
                CysavikApp.getInstance().startServiceWith(intent);
            } catch (Exception e) {
                new StringBuilder("tryToTranscodeAndResend; exception - ").append(e.getMessage());
                CysavikApp.reportNonFatal(e);
                EventBus.getDefault().post(new Event.MessageErrorEvent(message, null));
            }
        } else {
            // A video that is still not decoded after the callback is reported and treated as an
            // error.
            CysavikApp.reportNonFatal(new RuntimeException("Video has null path after decoding"));
            EventBus.getDefault().post(new Event.MessageErrorEvent(message, null));
        }
    }

    private static void onVideoDecodeFailed(final Message message, ChatVideo item) throws Exception {
        // Decoding failures only post a MessageErrorEvent; the message status is not changed here.
        EventBus.getDefault().post(new Event.MessageErrorEvent(message, null));
    }

    @Override
    public final void setStatusVisibility(int visibility) {
        defaultProgress.setVisibility(visibility);
        uploadButton.setVisibility(visibility);

        // Hiding status brings back the play button and replaces any percentage with the video's
        // formatted duration.
        if (visibility == View.GONE) {
            playButton.setVisibility(View.VISIBLE);
            this.durationText.setText(formattedDuration);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        // The base setAvatarVisible is not called; only the outgoing bubble drawable changes.
        if (visible) {
            imageContainer.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_my_msg);
        } else {
            imageContainer.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_my_msg_crop);
        }
    }
}
