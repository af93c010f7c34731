/*
 * Binds a button row: bind fetches a ButtonActionItem from the source by position and passes it to
 * bindButton, which sets the row's click listener and title.
 */
package com.cysavik.ui.view.chat.listitems;

import android.support.annotation.NonNull;
import android.view.View;

import com.cysavik.ui.adapter.chat.ChatListSource;

public final class ButtonActionHolder extends ActionHolder {

    public ButtonActionHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ChatListSource source, int position) {
        ButtonActionItem item = source.getItemView(position);
        // A null item leaves the row exactly as it was last bound.
        if (item != null) {
            bindButton(item);
        }
    }

    public void bindButton(@NonNull ButtonActionItem item) {
        View.OnClickListener listener = item.getClickListener();
        // When the item has no listener, the row keeps whatever listener it already had.
        if (listener != null) {
            itemView.setOnClickListener(listener);
        }
        text.setText(item.title);
        text.setTag("ButtonActionHolder");
    }

    public View getContainer() {
        return container;
    }
}
