/*
 * Base for the sticker list's view holders. The adapter fills in the shared listener after
 * creating a holder, then calls bind with each item and its optional download progress.
 */
package com.cysavik.ui.adapter.stickercategory;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.model.stickers.StickerListItem;

public abstract class BaseStickerHolder extends RecyclerView.ViewHolder {
    public StickerCategoryAdapter.Listener listener;

    public BaseStickerHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(StickerListItem item, Integer progress);
}
