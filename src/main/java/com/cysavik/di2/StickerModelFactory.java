/*
 * Supplies StickerRepository objects through one shared static factory instance. Each get returns
 * a new repository, because StickerModule.provideStickerRepository calls the constructor every
 * time.
 */
package com.cysavik.di2;

import com.cysavik.model.stickers.StickerRepository;

public final class StickerModelFactory implements dagger.internal.Factory<StickerRepository> {
    private static final StickerModelFactory instance = new StickerModelFactory();

    @Override public StickerRepository get() {
        return dagger.internal.Preconditions.checkNotNull(StickerModule.provideStickerRepository(),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static StickerModelFactory getInstance() {
        return instance;
    }
}
