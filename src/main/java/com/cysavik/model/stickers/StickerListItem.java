/*
 * Row contract for sticker lists: item type, plus its category or sticker.
 */
package com.cysavik.model.stickers;

import com.cysavik.database1.StickerCategory;
import com.cysavik.database2.Sticker;

public interface StickerListItem {
    int getItemType();

    StickerCategory getStickerCategory();

    Sticker getSticker();
}
