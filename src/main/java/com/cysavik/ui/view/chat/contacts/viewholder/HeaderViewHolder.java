/*
 * Header row holder that caches its one TextView when built. setHeaderText writes the given string
 * there, so the adapter sets section titles without repeated lookups.
 */
package com.cysavik.ui.view.chat.contacts.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView headerText;

    public HeaderViewHolder(final View itemView) {
        super(itemView);

        headerText = (TextView) itemView.findViewById(R.id.header_text);
    }

    public final void setHeaderText(String text) {
        headerText.setText(text);
    }

}
