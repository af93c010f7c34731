/*
 * A plain sticker bubble with a caption. The inherited binding runs first, then the text is shown
 * and set only while the sticker preview reports playing, and hidden with GONE otherwise. The
 * text's layout parameters stay as the layout defines them.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.TrimmedTextView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.util.selection.ActionModeListener;

public final class StickerTextViewHolder extends PlainStickerViewHolder {

    public StickerTextViewHolder(Context context, View itemView,
                                 ActionModeListener attachmentClickListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, attachmentClickListener, tracker);
        // The caption view is looked up here because neither parent class assigns messageText.
        messageText = (TrimmedTextView) itemView.findViewById(R.id.text);
    }

    @Override
    public final void bind(Message current, int position, boolean needFixPosition, boolean actionModeActive) {
        super.bind(current, position, needFixPosition, actionModeActive);
        if (stickerPreview.playing) {
            messageText.setVisibility(View.VISIBLE);
            setMessageText(current.getText());
        } else {
            messageText.setVisibility(View.GONE);
        }
    }
}
