/*
 * Builds StickerSearchPresenter objects for Dagger by resolving a category search interactor, a
 * tag search interactor and a DownloadClient, then calling
 * StickerModule.provideStickerSearchPresenter in this package.
 */
package com.cysavik.di2;

import com.cysavik.asynctask.chat.StickerCategorySearchInteractor;
import com.cysavik.asynctask.chat.StickerTagSearchInteractor;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchPresenter;

import javax.inject.Provider;

public final class StickerAttachmentFactory implements dagger.internal.Factory<StickerSearchPresenter> {
    private final Provider<StickerCategorySearchInteractor> categoryProvider;
    private final Provider<StickerTagSearchInteractor> tagProvider;
    private final Provider<DownloadClient> downloadProvider;

    private StickerAttachmentFactory(
            Provider<StickerCategorySearchInteractor> categoryProvider,
            Provider<StickerTagSearchInteractor> tagProvider,
            Provider<DownloadClient> downloadProvider
    ) {
        this.categoryProvider = categoryProvider;
        this.tagProvider = tagProvider;
        this.downloadProvider = downloadProvider;
    }

    /**
     * Providers are read in the order category, tag, download, which matches the presenter
     * constructor. Nothing is cached between calls, and a null result throws NullPointerException
     * with the message below.
     */
    @Override public StickerSearchPresenter get() {
        return dagger.internal.Preconditions.checkNotNull(
                StickerModule.provideStickerSearchPresenter(
                        categoryProvider.get(), tagProvider.get(), downloadProvider.get()
                ), "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * This is the only way to build the factory, because the constructor is private.
     */
    public static StickerAttachmentFactory create(
            Provider<StickerCategorySearchInteractor> categoryProvider,
            Provider<StickerTagSearchInteractor> tagProvider,
            Provider<DownloadClient> downloadProvider
    ) {
        return new StickerAttachmentFactory(categoryProvider, tagProvider, downloadProvider);
    }
}
