/*
 * Adds a caption to a positioned sticker bubble. After the parent binding, the text is shown and
 * stretched to fill the row only while the sticker preview reports playing. Otherwise the text is
 * removed from the layout.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.TrimmedTextView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.util.selection.ActionModeListener;

public final class PositionedStickerTextViewHolder extends PositionedStickerViewHolder {

    public PositionedStickerTextViewHolder(Context context, View itemView,
                                           ActionModeListener actionModeListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, actionModeListener, tracker);
        messageText = (TrimmedTextView) itemView.findViewById(R.id.text);
    }

    @Override
    public final void bind(Message current, int position, boolean opened, boolean animated) {
        // The parent bind runs first, so the playing check below sees the state left by binding
        // this message.
        super.bind(current, position, opened, animated);
        if (stickerPreview.playing) {
            messageText.setVisibility(View.VISIBLE);
            setMessageText(current.getText());
            // The cast requires the text's parent to be a LinearLayout. Width 0 with weight 1
            // makes the text take the remaining horizontal space beside the sticker.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageText.getLayoutParams();
            params.width = 0;
            params.weight = 1;
            messageText.setLayoutParams(params);
        } else {
            // GONE rather than INVISIBLE frees the space the caption would occupy.
            messageText.setVisibility(View.GONE);
        }
    }
}
