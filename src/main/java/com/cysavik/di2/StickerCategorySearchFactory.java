/*
 * Builds a StickerCategorySearchInteractor on each get from the repository that its provider
 * yields, through StickerModule.provideStickerCategorySearch.
 */
package com.cysavik.di2;

import com.cysavik.asynctask.chat.StickerCategorySearchInteractor;
import com.cysavik.model.stickers.StickerRepository;

import javax.inject.Provider;

public final class StickerCategorySearchFactory implements dagger.internal.Factory<StickerCategorySearchInteractor> {
    private final Provider<StickerRepository> modelProvider;

    private StickerCategorySearchFactory(Provider<StickerRepository> modelProvider) {
        this.modelProvider = modelProvider;
    }

    /**
     * The repository is requested on every call. Whether the same repository is reused depends on
     * the provider passed to create.
     */
    @Override public StickerCategorySearchInteractor get() {
        return dagger.internal.Preconditions.checkNotNull(StickerModule.provideStickerCategorySearch(modelProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static StickerCategorySearchFactory create(Provider<StickerRepository> modelProvider) {
        return new StickerCategorySearchFactory(modelProvider);
    }
}
