/*
 * Header row for a section of the chat list. setText shows the title in upper case, and tapping
 * the header posts a ChatSelectedEvent on the default EventBus.
 */
package com.cysavik.ui.view.chat.bubble;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;

import de.greenrobot.event.EventBus;

public final class SeparatorViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleText;

    public SeparatorViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView) itemView.findViewById(R.id.text);
    }

    public void setText(final String text) {
        // toUpperCase uses the default locale, and the click listener is set again on each call.
        titleText.setText(text.toUpperCase());
        this.itemView.setOnClickListener((v) -> {
            onHeaderClicked(v);
        });
    }

    private static void onHeaderClicked(View v) {
        EventBus.getDefault().post(new Event.ChatSelectedEvent());
    }

}
