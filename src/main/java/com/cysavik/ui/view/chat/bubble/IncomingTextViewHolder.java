/*
 * Binds an incoming text message into a chat bubble. The shared MessageViewHolder binding runs
 * first, then the text gets its color and content. setAvatarVisible picks the bubble background
 * from the avatar flag and mirrors the padding for right-to-left locales. Both bind overloads end
 * in the same two-argument form.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.TrimmedTextView;
import com.cysavik.util.AppUtils;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.util.selection.ActionModeListener;

public final class IncomingTextViewHolder extends MessageViewHolder {
    public IncomingTextViewHolder(Context context, View itemView,
                                  ActionModeListener attachmentClickListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, attachmentClickListener, tracker);
        // messageText is an inherited field that each subclass looks up in its own layout. The
        // shared typeface is applied to it and to the date label once, at construction.
        messageText = (TrimmedTextView) itemView.findViewById(R.id.text);
        messageText.setTypeface(typeface);
        dateText.setTypeface(typeface);
    }

    @Override
    public final void bind(Message current, int position, boolean needFixPosition, boolean actionModeActive) {
        // Position and needFixPosition are dropped, so only the action-mode flag reaches the
        // shared binding.
        bind(current, actionModeActive);
    }

    @Override
    public final void bind(Message message, boolean actionMode) {
        super.bind(message, actionMode);
        messageText.setTextColor(context.getResources().getColor(com.cysavik.cnsn.R.color.new_text_color));
        setMessageText(message.getText());
        super.bind(message, actionMode);
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        // With the avatar shown the full incoming background is used; without it, the cropped
        // variant is used.
        super.setAvatarVisible(visible);
        if (visible) {
            messageText.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg);
        } else {
            messageText.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg_crop);
        }
        // The padding keeps top 8dp and bottom 10dp in both branches. Left-to-right layouts get
        // left 16dp and right 12dp, and right-to-left layouts swap them to left 12dp and right
        // 16dp.
        if (AppUtils.isRtlLocale()) {
            messageText.setPadding(AppUtils.dpToPx(12, context),
                    AppUtils.dpToPx(8, context),
                    AppUtils.dpToPx(16, context),
                    AppUtils.dpToPx(10, context));
        } else {
            messageText.setPadding(AppUtils.dpToPx(16, context),
                    AppUtils.dpToPx(8, context),
                    AppUtils.dpToPx(12, context),
                    AppUtils.dpToPx(10, context));
        }
    }
}
