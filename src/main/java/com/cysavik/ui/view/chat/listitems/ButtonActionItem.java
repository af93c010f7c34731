/*
 * A chat item that carries a title and a click listener; bind casts the given holder to
 * ButtonActionHolder and fills it, so it only accepts that holder type.
 */
package com.cysavik.ui.view.chat.listitems;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.ui.view.chat.ChatItem;

public final class ButtonActionItem extends ChatItem {

    public ButtonActionItem(String title, View.OnClickListener listener) {
        super(title, listener);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder) {
        ((ButtonActionHolder) holder).bindButton(this);
    }
}
