/*
 * ViewHolder for a sticker-pack row; it looks up the CustomSelectorImageView with id image once,
 * at construction.
 */
package com.cysavik.ui.adapter.stickers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomSelectorImageView;

public final class StickerPackViewHolder extends RecyclerView.ViewHolder {
    CustomSelectorImageView image;

    public StickerPackViewHolder(final View itemView) {
        super(itemView);
        image = (CustomSelectorImageView) itemView.findViewById(R.id.image);
    }
}
