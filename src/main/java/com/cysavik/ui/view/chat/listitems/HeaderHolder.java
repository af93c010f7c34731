/*
 * Section header row that finds its header TextView once at construction; setHeaderText writes the
 * given string into it, with no source or position involved.
 */
package com.cysavik.ui.view.chat.listitems;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public final class HeaderHolder extends RecyclerView.ViewHolder {
    private TextView headerText;

    public HeaderHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.header_text);
    }

    public void setHeaderText(String headerText) {
        this.headerText.setText(headerText);
    }
}
