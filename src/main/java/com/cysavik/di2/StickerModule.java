/*
 * Wires chat sticker search for Dagger and includes no other modules. It builds a
 * StickerRepository and wraps it in category and tag search interactors that run on the app's
 * common pool and the main thread. It then combines both interactors with a DownloadClient into a
 * StickerSearchPresenter.
 */
package com.cysavik.di2;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.StickerCategorySearchInteractor;
import com.cysavik.asynctask.chat.StickerTagSearchInteractor;
import com.cysavik.model.stickers.StickerRepository;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchPresenter;

import dagger.Provides;

@dagger.Module
public final class StickerModule {

    @Provides
    public static StickerSearchPresenter provideStickerSearchPresenter(
            StickerCategorySearchInteractor category,
            StickerTagSearchInteractor tag,
            DownloadClient client
    ) {
        return new StickerSearchPresenter(category, tag, client);
    }

    /**
     * Needs CysavikApp.getInstance() to be ready. The commonPool executor is wrapped in a new
     * Scheduler on every call, here and in provideStickerTagSearch.
     */
    @Provides
    public static StickerCategorySearchInteractor provideStickerCategorySearch(
            StickerRepository model
    ) {
        return new StickerCategorySearchInteractor(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), model
        );
    }

    @Provides
    public static StickerTagSearchInteractor provideStickerTagSearch(
            StickerRepository model
    ) {
        return new StickerTagSearchInteractor(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), model
        );
    }

    /**
     * Takes no dependencies and returns a new repository per call, because the method carries no
     * scope annotation.
     */
    @Provides
    public static StickerRepository provideStickerRepository() {
        return new StickerRepository();
    }

}
