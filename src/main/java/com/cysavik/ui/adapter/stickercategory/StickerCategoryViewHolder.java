/*
 * Binds one sticker category row: its preview image, loaded asynchronously through Universal Image
 * Loader, and its name. A tap reports the category that was bound last to the adapter's listener.
 */
package com.cysavik.ui.adapter.stickercategory;

import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.database1.StickerCategory;
import com.cysavik.model.stickers.StickerListItem;
import com.cysavik.ui.view.StickerCategoryView;
import com.cysavik.util.image.ImageOptions;

public final class StickerCategoryViewHolder extends BaseStickerHolder {
    private       StickerCategoryView categoryView;
    private StickerCategory           stickerCategory;

    public StickerCategoryViewHolder(final View itemView) {
        super(itemView);
        // The inflated item_sticker_category root must be a StickerCategoryView, or this cast
        // fails.
        categoryView = ((StickerCategoryView) itemView);
        itemView.setOnClickListener(this::onClick);
    }

    private void onClick(final View v) {
        if (listener != null) {
            listener.onCategoryClick(stickerCategory);
        }
    }

    @Override
    public void bind(StickerListItem item, Integer progress) {
        // Kept in a field so the click handler reports the category of the current binding, not
        // one from an earlier recycled use.
        stickerCategory = item.getStickerCategory();
        StickerCategory category = item.getStickerCategory();
        ImageLoader.getInstance().displayImage(category.getPreview(), categoryView.categoryImage,
                ImageOptions.DisplayOptions.getInstance().stickerOptions);
        categoryView.categoryName.setText(category.getName());
    }
}
