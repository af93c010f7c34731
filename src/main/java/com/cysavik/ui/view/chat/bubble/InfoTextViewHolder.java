/*
 * Shows a system info line in the chat. On each bind the text is rebuilt from the message and its
 * owner, then padded. A tap on the row posts a ChatSelectedEvent on the default EventBus; position
 * and the animation and selection flags are ignored.
 */
package com.cysavik.ui.view.chat.bubble;

import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.ui.view.chat.messagetype.BaseMessageViewHolder;
import com.cysavik.util.AppUtils;
import com.cysavik.util.SystemMessageHelper;

import de.greenrobot.event.EventBus;

public final class InfoTextViewHolder extends BaseMessageViewHolder {

    protected final TextView textView;

    /**
     * One builder is reused across binds instead of allocating a new one per row, so it must be
     * emptied at the start of every bind.
     */
    private final StringBuilder textBuilder;


    public InfoTextViewHolder(View view) {
        super(view);
        textView = (TextView) itemView.findViewById(R.id.text);
        textBuilder = new StringBuilder();
    }

    /**
     * The view argument is unused; the method exists so it can serve as a View.OnClickListener
     * method reference.
     */
    private static void postClickEvent(View view) {
        EventBus.getDefault().post(new Event.ChatSelectedEvent());
    }

    @Override
    public final void bind(Message message, int position, boolean needAnimation, boolean updateSelection) {
        textBuilder.delete(0, textBuilder.length());
        SystemMessageHelper.appendSystemMessageText(textBuilder, message, itemView.getContext().getResources(), message.obtainOwnerFromDb());
        textView.setText(textBuilder.toString());
        textView.setPadding(AppUtils.dpToPx(8, itemView.getContext()),
                AppUtils.dpToPx(2, itemView.getContext()),
                AppUtils.dpToPx(6, itemView.getContext()),
                AppUtils.dpToPx(3, itemView.getContext()));
        // The listener is reassigned on every bind, but it always posts the same event whichever
        // message is bound.
        itemView.setOnClickListener(InfoTextViewHolder::postClickEvent);
    }
}
