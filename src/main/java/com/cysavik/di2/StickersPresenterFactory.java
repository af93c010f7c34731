/*
 * Resolves a StickerPackLoader and passes it to StickersModule.provideStickersPresenter for each
 * StickersPanelPresenter that Dagger requests.
 */
package com.cysavik.di2;

import javax.inject.Provider;

public final class StickersPresenterFactory implements dagger.internal.Factory<com.telrorix.presentation.post_proc.stickers.StickersPanelPresenter> {
    private final Provider<com.pribelio.effects.StickerPackLoader> videoEditorProvider;

    private StickersPresenterFactory(
            Provider<com.pribelio.effects.StickerPackLoader> videoEditorProvider
    ) {
        this.videoEditorProvider = videoEditorProvider;
    }

    /**
     * The loader is fetched anew on every call. A null presenter throws NullPointerException with
     * the message below.
     */
    @Override public com.telrorix.presentation.post_proc.stickers.StickersPanelPresenter get() {
        return dagger.internal.Preconditions.checkNotNull(StickersModule.provideStickersPresenter(videoEditorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * This is the only way to build the factory, because the constructor is private.
     */
    public static StickersPresenterFactory create(
            Provider<com.pribelio.effects.StickerPackLoader> videoEditorProvider
    ) {
        return new StickersPresenterFactory(videoEditorProvider);
    }
}
