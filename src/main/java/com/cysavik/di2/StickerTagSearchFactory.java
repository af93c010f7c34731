/*
 * Builds a StickerTagSearchInteractor on each get by passing the provided StickerRepository to
 * StickerModule.provideStickerTagSearch.
 */
package com.cysavik.di2;

import com.cysavik.asynctask.chat.StickerTagSearchInteractor;
import com.cysavik.model.stickers.StickerRepository;

import javax.inject.Provider;

public final class StickerTagSearchFactory implements dagger.internal.Factory<StickerTagSearchInteractor> {
    private final Provider<StickerRepository> modelProvider;

    private StickerTagSearchFactory(Provider<StickerRepository> modelProvider) {
        this.modelProvider = modelProvider;
    }

    /**
     * Resolves the repository on each call. Throws NullPointerException with the message below if
     * the module returns null.
     */
    @Override public StickerTagSearchInteractor get() {
        return dagger.internal.Preconditions.checkNotNull(StickerModule.provideStickerTagSearch(modelProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static StickerTagSearchFactory create(Provider<StickerRepository> modelProvider) {
        return new StickerTagSearchFactory(modelProvider);
    }
}
