/*
 * Base holder for chat list rows, where bind receives the shared source and a position; here bind
 * does nothing, so each row type overrides it.
 */
package com.cysavik.ui.view.chat.listitems;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.ui.adapter.chat.ChatListSource;

public class BaseHolder extends RecyclerView.ViewHolder {
    public BaseHolder(View itemView) {
        super(itemView);
    }

    public void bind( ChatListSource source, int position) {

    }
}
