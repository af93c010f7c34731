/*
 * View contract for the sticker prediction screen, adding zoom onto a chosen sticker and
 * highlighting a newly available one.
 */
package com.cysavik.ui.view.chat.sticker;

import android.view.View;

import com.cysavik.database2.Sticker;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.ChatStickerView;

public interface PredictionView extends ChatStickerView {
    void zoomToSticker(Sticker pSticker, View view);

    void highlightSticker(Sticker pSticker);
}
