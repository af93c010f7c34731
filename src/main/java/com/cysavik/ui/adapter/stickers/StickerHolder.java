/*
 * Cell holder that keeps the sticker preview view of one grid item.
 */
package com.cysavik.ui.adapter.stickers;

import com.cysavik.ui.view.sticker.ListsStickerViewForPager;

final class StickerHolder {
    ListsStickerViewForPager preview;
}
