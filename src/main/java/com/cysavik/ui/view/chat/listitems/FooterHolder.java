/*
 * Footer row that looks up a progress footer once; bind uses the source's count as the footer's
 * visibility.
 */
package com.cysavik.ui.view.chat.listitems;

import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.ui.adapter.chat.ChatListSource;

public final class FooterHolder extends BaseHolder {
    private final View footer;

    public FooterHolder(View itemView) {
        super(itemView);
        footer = itemView.findViewById(R.id.progress_footer);
    }

    @Override
    public void bind(ChatListSource source, int position) {
        // The count is passed straight to setVisibility, so it must be one of View.VISIBLE,
        // INVISIBLE or GONE.
        footer.setVisibility(source.getCount());
    }
}
