/*
 * Builds the post-processing StickersPanelPresenter from a StickerPackLoader. It includes
 * BaseModule2 and com.cysavik.di.StickerModule, which is not this package's StickerModule.
 */
package com.cysavik.di2;


import dagger.Provides;

@dagger.Module(includes = {BaseModule2.class, com.cysavik.di.StickerModule.class})
public final class StickersModule {

    @Provides
    public static com.telrorix.presentation.post_proc.stickers.StickersPanelPresenter provideStickersPresenter(
            com.pribelio.effects.StickerPackLoader videoEditor
    ) {
        return new com.telrorix.presentation.post_proc.stickers.StickersPanelPresenter(
                videoEditor
        );
    }

}
