/*
 * Base row holder that lets an adapter put a single click listener on the whole item view. Each
 * call to setClickListener replaces the previous listener.
 */
package com.cysavik.ui.view.chat.contacts.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ClickableViewHolder extends RecyclerView.ViewHolder {

    private View.OnClickListener clickListener;

    public ClickableViewHolder(final View itemView) {
        super(itemView);
    }

    public final void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        itemView.setOnClickListener(clickListener);
    }

}
