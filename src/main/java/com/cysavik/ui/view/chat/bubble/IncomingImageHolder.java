/*
 * Image bubble that hides its progress bar and remembers the last bound message, so the old
 * picture is cleared when the holder is reused for a different one. The background depends on
 * whether the avatar is shown.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.ui.view.sticker.ProgressStickerView;
import com.cysavik.util.selection.ActionModeListener;

public final class IncomingImageHolder extends ImageMessageHolder {

    /**
     * Last message passed to bind, compared with equals to notice that a reused holder now shows a
     * different message.
     */
    private Message boundMessage;

    public IncomingImageHolder(Context context, View itemView, ActionModeListener clickListener, PositionTracker<MessageViewHolder> infoTracker) {
        super(context, itemView, clickListener, infoTracker);
        ((ProgressStickerView) itemView.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
    }

    @Override
    public void bind(final Message message, int position, boolean isLastInGroup, boolean isSelected) {
        // Position and grouping are ignored.
        bind(message, isSelected);
    }

    @Override
    public void bind(final Message message, boolean isSelected) {
        super.bind(message, isSelected);
        // Only on a change of message is the old image dropped; the base bind then runs again so
        // the image is set on the emptied view.
        if (boundMessage == null || !boundMessage.equals(message)) {
            boundMessage = message;
            if (preview != null && !preview.isRecycled()) {
                preview.recycle();
            }
            imIcon.setImageDrawable(null);
        }

        imIcon.setOnLongClickListener(this);
        super.bind(message, isSelected);
    }

    @Override
    public void setAvatarVisible(boolean isVisible) {
        super.setAvatarVisible(isVisible);
        // With the avatar shown the full incoming background is used, otherwise its _crop variant.
        if (isVisible){
            imageContainer.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg);
        }else {
            imageContainer.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg_crop);
        }
    }
}
