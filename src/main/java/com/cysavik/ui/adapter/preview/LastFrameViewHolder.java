/*
 * Holder for the final preview row, caching its trim label so the adapter can set it without
 * repeated view lookups.
 */
package com.cysavik.ui.adapter.preview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public final class LastFrameViewHolder extends RecyclerView.ViewHolder {
    public final TextView trimLabel;

    public LastFrameViewHolder(final View view) {
        super(view);
        trimLabel = (TextView)itemView.findViewById(R.id.ui_text_item_last_video_trim);
    }
}
