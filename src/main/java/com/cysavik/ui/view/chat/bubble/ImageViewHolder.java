/*
 * Image bubble built on the downloadable media holder. After the base bind it loads the video
 * thumbnail through Universal Image Loader with the shared thumbnail options, registers the holder
 * as the image's long-click listener, and applies the download state on every bind. The bubble
 * background swaps between full and cropped incoming drawables depending on avatar visibility.
 */
package com.cysavik.ui.view.chat.bubble;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppFonts;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.image.ImageOptions;

public final class ImageViewHolder extends DownloadableMediaViewHolder {

    private final CustomImageView image;
    private final TextView date;

    public ImageViewHolder(Context context, View itemView, ActionModeListener actionModeListener,
                           MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, itemView, actionModeListener, positionTracker, listener);
        // Assigns the inherited rootContainer field from this layout's root_container view.
        this.rootContainer = itemView.findViewById(R.id.root_container);
        this.image = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.image);
        this.date = (TextView) itemView.findViewById(R.id.date);

        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(this.date);
        // Download is turned off for this holder; the video holder sets it on.
        this.downloadEnabled = false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void bind(Message message, int type, boolean next, boolean new_block) {
        // The base bind runs first so the DAO session, duration text and click listeners are in
        // place before the thumbnail and download state.
        super.bind(message, type, next, new_block);

        new StringBuilder("bind progress ").append(type).append(" local path exist = ").append(message.getLocal_path() != null);

        // The thumbnail is taken from the message's video, so a message without one leaves the
        // image showing whatever it last displayed.
        if (message.getVideo() != null) {
            final DisplayImageOptions options = ImageOptions.DisplayOptions.getInstance().thumbOptions;
            ImageLoader.getInstance().displayImage(message.getVideo().getThumbnail(), image, options);
        }

        // The holder itself handles long clicks, inherited from the base holder, so a long press
        // on the image reaches the same handler as the row.
        image.setOnLongClickListener(this);

        // Unlike the video holder, the download state is applied whatever the message status.
        bindDownloadState(message);
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        super.setAvatarVisible(visible);
        // A visible avatar gets the full incoming bubble; without it the cropped one is used.
        if (visible) {
            imageContainer.setBackgroundResource(R.drawable.ic_inc_msg);
        } else {
            imageContainer.setBackgroundResource(R.drawable.ic_inc_msg_crop);
        }
    }

}
