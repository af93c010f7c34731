/*
 * Binds an outgoing audio sticker bubble by passing every constructor argument and every bind call
 * straight to AudioStickerViewHolder, with no state of its own.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.selection.ActionModeListener;

/**
 * Outgoing audio sticker bubble; all behaviour is inherited from AudioStickerViewHolder, and
 * bindMessage only delegates.
 */
public final class SentAudioMessageViewHolder extends AudioStickerViewHolder {

	public SentAudioMessageViewHolder(Context context,
                                      View itemView,
                                      ActionModeListener selectionController,
                                      MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker,
                                      boolean isGroup) {
		super(context, itemView, selectionController, positionTracker, isGroup);
	}

	/**
	 * Calling only super keeps the parent's behaviour, while final stops any further override of
	 * this four-argument bind.
	 */
	@Override
	public final void bind(Message message, int highlightPosition, boolean avatarVisible, boolean animate) {
		super.bind(message, highlightPosition, avatarVisible, animate);
	}
}
