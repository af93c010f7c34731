/*
 * Contract for reporting that a sticker was picked or the selection was cleared.
 */
package com.cysavik.ui.view.sticker;

import com.cysavik.database2.Sticker;

public interface StickerCallback {
    void onSelected(Sticker pickedSticker);
    void onCleared();
}
