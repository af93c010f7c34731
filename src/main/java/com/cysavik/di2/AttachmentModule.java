/*
 * Builds a StickerPresenter around the injected EventBus, as a Dagger module that also pulls in
 * BaseModule2.
 */
package com.cysavik.di2;

import com.cysavik.ui.view.chat.attachments.stickers.mvp.StickerPresenter;

import dagger.Provides;

import de.greenrobot.event.EventBus;

@dagger.Module(includes = BaseModule2.class)
public final class AttachmentModule {

    @Provides
    public static StickerPresenter provideStickerPresenter(
            EventBus bus
    ) {
        return new StickerPresenter(bus);
    }

}
