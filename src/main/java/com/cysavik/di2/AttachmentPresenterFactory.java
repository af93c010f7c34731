/*
 * Turns an EventBus provider into StickerPresenter instances for Dagger by calling
 * AttachmentModule.provideStickerPresenter on every get.
 */
package com.cysavik.di2;

import com.cysavik.ui.view.chat.attachments.stickers.mvp.StickerPresenter;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class AttachmentPresenterFactory implements dagger.internal.Factory<StickerPresenter> {
    private final Provider<EventBus> busProvider;

    private AttachmentPresenterFactory(Provider<EventBus> busProvider) {
        this.busProvider = busProvider;
    }

    /**
     * The bus is fetched anew on each call. A null result from the module method throws
     * NullPointerException with the message below instead of passing into injection.
     */
    @Override public StickerPresenter get() {
        return dagger.internal.Preconditions.checkNotNull(AttachmentModule.provideStickerPresenter(busProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static AttachmentPresenterFactory create(Provider<EventBus> busProvider) {
        return new AttachmentPresenterFactory(busProvider);
    }
}
