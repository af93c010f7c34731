/*
 * A sticker holder with no behavior of its own: construction and binding pass straight to
 * StickerViewHolder, and StickerTextViewHolder extends it to add a caption.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.util.selection.ActionModeListener;

public class PlainStickerViewHolder extends StickerViewHolder {


    public PlainStickerViewHolder(Context context, View itemView,
                                  ActionModeListener attachmentClickListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, attachmentClickListener, tracker);
    }

    @Override
    public void bind(Message stickerMessage, int position, boolean needAnimationInChat, boolean actionModeActive) {
        super.bind(stickerMessage, position, needAnimationInChat, actionModeActive);
    }
}
