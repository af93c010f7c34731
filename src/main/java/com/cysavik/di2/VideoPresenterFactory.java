/*
 * Supplies ImageEditorPresenter to Dagger. It keeps one provider for each of the five arguments of
 * VideoEditorModule.provideVideoPresenter. Each get() asks all five for a value, in parameter
 * order, before calling that method. create() is the only way to build the factory, and it takes
 * the providers in the same order.
 */
package com.cysavik.di2;

import com.cysavik.service.download.DownloadClient;
import com.pribelio.effects.AnimationGroupLoader;
import com.pribelio.effects.PhotoSaver;
import com.pribelio.effects.StickerPackLoader;
import com.pribelio.presentation.ImageEditorPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class VideoPresenterFactory implements Factory {
    private final Provider<DownloadClient> downloadServiceProvider;
    private final Provider<StickerPackLoader> cutterProvider;
    private final Provider<AnimationGroupLoader> exporterProvider;
    private final Provider<PhotoSaver> videoDataProvider;
    private final Provider<EventBus> eventBusProvider;

    private VideoPresenterFactory(Provider<DownloadClient> downloadServiceProvider, Provider<StickerPackLoader> cutterProvider, Provider<AnimationGroupLoader> exporterProvider, Provider<PhotoSaver> videoDataProvider, Provider<EventBus> eventBusProvider) {
        this.downloadServiceProvider = downloadServiceProvider;
        this.cutterProvider = cutterProvider;
        this.exporterProvider = exporterProvider;
        this.videoDataProvider = videoDataProvider;
        this.eventBusProvider = eventBusProvider;
    }

    /**
     * Arguments must follow the constructor order: download client, sticker pack loader, animation
     * group loader, photo saver, event bus. All five types differ, so a mix-up does not compile.
     */
    public static VideoPresenterFactory create(Provider<DownloadClient> provider, Provider<StickerPackLoader> provider2, Provider<AnimationGroupLoader> provider3, Provider<PhotoSaver> provider4, Provider<EventBus> provider5) {
        return new VideoPresenterFactory(provider, provider2, provider3, provider4, provider5);
    }

    /**
     * The PhotoSaver is requested through its provider on each call, so each presenter gets a new
     * saver unless that provider caches one. A null presenter throws NullPointerException with the
     * message shown.
     */
    @Override
    public final Object get() {
        return Preconditions.checkNotNull(VideoEditorModule.provideVideoPresenter(this.downloadServiceProvider.get(), this.cutterProvider.get(), this.exporterProvider.get(), this.videoDataProvider.get(), this.eventBusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
