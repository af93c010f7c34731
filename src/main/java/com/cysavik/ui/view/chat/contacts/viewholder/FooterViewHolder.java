/*
 * Looks up the footer row's progress and no-result views once, so the adapter can show or hide
 * them without searching the view tree on each bind.
 */
package com.cysavik.ui.view.chat.contacts.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.cnsn.R;

public final class FooterViewHolder extends RecyclerView.ViewHolder {

    private final View footer;
    public final View progressFooter;
    public final View noResult;

    public FooterViewHolder(View itemView) {
        super(itemView);
        footer = itemView.findViewById(R.id.footer);
        progressFooter = itemView.findViewById(R.id.progress_footer);
        noResult = itemView.findViewById(R.id.no_result);
    }

}
