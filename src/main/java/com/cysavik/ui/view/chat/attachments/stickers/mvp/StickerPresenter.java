/*
 * Presenter that uses ChatStickerView with Void as its second type and always sends stickers as
 * not special.
 */
package com.cysavik.ui.view.chat.attachments.stickers.mvp;

import de.greenrobot.event.EventBus;

public final class StickerPresenter extends ChatStickerPresenter<ChatStickerView, Void> {

    public StickerPresenter(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public final boolean isSpecialSticker() {
        return false;
    }
}
