/*
 * Base view holder for media bubbles that can be downloaded, shared by the image and video
 * holders. bind attaches a DAO session to the message, runs the base bind, shows a video's
 * duration, and wires the icon and the downloading layout to one click handler. That handler
 * either forwards the tap to the base row click when delegateClick is set or posts a MessageEvent
 * for the message. Subclasses call bindDownloadState to switch between the downloading layout and
 * the play button.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.chat.DownloadingLayout;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

public class DownloadableMediaViewHolder extends MessageViewHolder {
    private static final String TAG = "ac";
    protected final View playButton;
    protected final View uploadButton;
    /**
     * When set, a tap on the media goes to the row click instead of the download controls.
     */
    protected boolean delegateClick;
    protected DownloadingLayout downloadingLayout;
    /**
     * Shows the video's length after bind; the video subclass also writes transcoding percentages
     * into it.
     */
    protected final HelveticaTextView durationText;
    protected boolean downloadEnabled;
    private OnItemDownloadListener<Message> messageListener;

    protected DownloadableMediaViewHolder(Context context, View view,
                                          ActionModeListener actionModeListener, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, view, actionModeListener, positionTracker);

        messageListener = listener;
        downloadingLayout = (DownloadingLayout) itemView.findViewById(R.id.downloading_layout);
        playButton = itemView.findViewById(R.id.play);
        uploadButton = itemView.findViewById(R.id.upload);
        this.durationText = (HelveticaTextView) itemView.findViewById(R.id.duration);
    }

    @Override
    public void bind(Message message, int type, boolean next, boolean new_block) {
        // Attaches the cache database's DAO session before super.bind and getVideo run, so related
        // entities of the message can be loaded through it.
        message.__setDaoSession(CacheDatabase2.getCallbacks());

        super.bind(message, new_block);


        // The built string is discarded; the line has no effect on state.
        new StringBuilder(" progress").append(type).append(" id ").append(message.getInternalId()).append(" state ").append(message.getStatus());

        if (message.getVideo() != null) {
            // Only messages with a video get a duration; for others the text keeps its previous
            // value.
            durationText.setText(TimeFormatter.getInstance().getFormattedAudioTime(message.getVideo().getDuration()));
        }

        // A fresh listener per bind captures this bind's message, so a recycled holder never acts
        // on the message it showed before.
        View.OnClickListener listener = v -> onItemClick(message, v);
        imIcon.setOnClickListener(listener);
        downloadingLayout.setOnClickListener(listener);
    }

    private void onItemClick(Message message, View v) {
        // With delegateClick set, the tap is handed to the base class as a click on the whole row
        // and no MessageEvent is posted.
        if (delegateClick) {
            super.onClick(itemView);
            return;
        }
        EventBus.getDefault().post(new Event.MessageEvent(message));
    }

    protected final void bindDownloadState(Message message) {
        // Downloaded media shows the play button; otherwise the downloading layout is shown with
        // the message's size and the play button is hidden.
        if (message.isMediaDownloaded()) {
            downloadingLayout.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            downloadingLayout.setVisibility(View.VISIBLE);
            downloadingLayout.setSize(message.getSize());
            playButton.setVisibility(View.GONE);
        }
    }

}
