/*
 * A placeholder bubble for messages that have no dedicated view. It shows two fixed strings from
 * app resources, with the second one underlined, and ignores the message content. A tap on the
 * text posts a ChatLoadedEvent on the default EventBus.
 */
package com.cysavik.ui.view.chat.bubble;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.ui.view.chat.messagetype.BaseMessageViewHolder;

import de.greenrobot.event.EventBus;

public final class UnknownMessageViewHolder extends BaseMessageViewHolder {

    private final TextView textView;
    private final StringBuilder textBuilder;

    public UnknownMessageViewHolder(View view) {
        super(view);
        textView = (TextView) itemView.findViewById(R.id.text);
        // The listener is set once at construction and does not depend on the bound message.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EventBus.getDefault().post(new Event.ChatLoadedEvent());
            }
        });
        textBuilder = new StringBuilder();
    }

    @Override
    public final void bind(Message message, int position, boolean needAnimation, boolean updateSelection) {
        // Html.fromHtml treats the newline as ordinary whitespace, so both strings appear in one
        // paragraph with the second one underlined. Any markup inside the string resources is also
        // rendered.
        textView.setText(Html.fromHtml(CysavikApp.getInstance().getString(com.cysavik.cnsn.R.string.unknown_message) + "\n<u>" +
                CysavikApp.getInstance().getString(com.cysavik.cnsn.R.string.unknown_message_ref) + "</u>"));
    }
}
