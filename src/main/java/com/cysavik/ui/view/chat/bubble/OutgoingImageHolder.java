/*
 * Image bubble whose status visibility is applied to its progress bar, which is hidden at
 * construction; the bubble background follows avatar visibility.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.ui.view.sticker.ProgressStickerView;
import com.cysavik.util.selection.ActionModeListener;

public final class OutgoingImageHolder extends ImageMessageHolder {
    private final ProgressStickerView progressBar;

    public OutgoingImageHolder(Context context, View itemView, ActionModeListener clickListener, PositionTracker<MessageViewHolder> infoTracker) {
        super(context, itemView, clickListener, infoTracker);
        // This must be assigned before the setStatusVisibility call below, which dereferences it.
        progressBar = itemView.findViewById(R.id.progress_bar);
        setStatusVisibility(View.GONE);
    }

    @Override
    public void bind(final Message message, int position, boolean isLastInGroup, boolean isSelected) {
        bind(message, isSelected);
    }

    @Override
    public void bind(final Message message, boolean isSelected) {
        // The long-click listener is set before the base bind, which then sets the image's click
        // listener.
        imIcon.setOnLongClickListener(this);
        super.bind(message, isSelected);
    }

    @Override
    public final void setStatusVisibility(int statusVisibility) {
        progressBar.setVisibility(statusVisibility);
    }

    @Override
    public void setAvatarVisible(boolean isVisible) {
        // Only the background changes here, with _crop when the avatar is hidden; the base method
        // is not called.
        if (isVisible) {
            imageContainer.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_my_msg);
        } else {
            imageContainer.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_my_msg_crop);
        }
    }
}
