/*
 * Incoming variant of the audio message holder. It gives the seek bar the incoming progress
 * drawable and switches the bubble background whenever avatar visibility is set.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.selection.ActionModeListener;

public final class IncomeAudioMessageViewHolder extends AudioMessageViewHolder {



    public IncomeAudioMessageViewHolder(Context context, View itemView, ActionModeListener actionModeListener, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, itemView, actionModeListener, positionTracker, listener);

        // The drawable replaces whatever progress drawable the layout defined.
        seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seek_bar_progress_income));
    }

    @Override
    public void bind(Message message, int progress, boolean forwarded, boolean avatarVisible) {
        // Adds nothing to the shared audio binding.
        super.bind(message, progress, forwarded, avatarVisible);
    }


    /**
     * Runs the superclass handling first, then uses the full incoming bubble when the avatar is
     * shown and the cropped one when it is hidden.
     */
    @Override
    public void setAvatarVisible(boolean avatarVisible) {
        super.setAvatarVisible(avatarVisible);
        if (avatarVisible) {
            audioContainer.setBackgroundResource(R.drawable.ic_inc_msg);
        }
        else {
            audioContainer.setBackgroundResource(R.drawable.ic_inc_msg_crop);
        }
    }
}
