/*
 * Binds an outgoing text message: the shared binding runs, then the text is set, with no color
 * override as the incoming holder has. setAvatarVisible chooses between the full and cropped
 * outgoing backgrounds and mirrors the padding by layout direction. isSelectable is overridden to
 * return true.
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

public final class OutgoingTextViewHolder extends MessageViewHolder {
    public OutgoingTextViewHolder(Context context, View itemView,
                                  ActionModeListener attachmentClickListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, attachmentClickListener, tracker);
        messageText = (TrimmedTextView) itemView.findViewById(R.id.text);
        messageText.setTypeface(typeface);
        dateText.setTypeface(typeface);
    }

    @Override
    public final void bind(Message current, int position, boolean needFixPosition, boolean actionModeActive) {
        // Position and needFixPosition are dropped, so both entry points end in the two-argument
        // bind.
        bind(current, actionModeActive);
    }

    @Override
    public final void bind(Message message, boolean actionMode) {
        super.bind(message, actionMode);
        setMessageText(message.getText());
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        // super.setAvatarVisible is not called here, so this override changes only the background
        // and the padding.
        if (visible) {
            messageText.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_my_msg);
        } else {
            messageText.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_my_msg_crop);
        }
        // In right-to-left layouts the padding is left 18dp and right 10dp. Left-to-right layouts
        // swap these to left 10dp and right 18dp, and top 8dp and bottom 10dp stay the same in
        // both.
        if (AppUtils.isRtlLocale()) {
            messageText.setPadding(AppUtils.dpToPx(18, context),
                    AppUtils.dpToPx(8, context),
                    AppUtils.dpToPx(10, context),
                    AppUtils.dpToPx(10, context));
        } else {
            messageText.setPadding(AppUtils.dpToPx(10, context),
                    AppUtils.dpToPx(8, context),
                    AppUtils.dpToPx(18, context),
                    AppUtils.dpToPx(10, context));
        }
    }

    @Override
    protected final boolean isSelectable() {
        return true;
    }
}
