/*
 * Outgoing variant of the audio message holder, with the own-message seek bar drawable and bubble
 * backgrounds.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.selection.ActionModeListener;

public final class OutgoingAudioMessageViewHolder extends AudioMessageViewHolder {

    public OutgoingAudioMessageViewHolder(Context context, View itemView, ActionModeListener actionModeListener, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, itemView, actionModeListener, positionTracker, listener);

        // The drawable is resolved through ContextCompat against the context field set by the
        // superclass.
        seekBar.setProgressDrawable(ContextCompat.getDrawable(this.context, R.drawable.seek_bar_progress_my));
    }

    @Override
    public void bind(Message message, int progress, boolean forwarded, boolean avatarVisible) {
        super.bind(message, progress, forwarded, avatarVisible);

    }

    /**
     * This does not call super.setAvatarVisible. It only picks the full own-message bubble when
     * the avatar is visible and the cropped one otherwise.
     */
    @Override
    public void setAvatarVisible(boolean avatarVisible) {
        if (avatarVisible) {
            audioContainer.setBackgroundResource(R.drawable.ic_my_msg);
        }
        else {
            audioContainer.setBackgroundResource(R.drawable.ic_my_msg_crop);
        }
    }
}
