/*
 * Builds an ImageEditorPresenter from a download client, two effect loaders, a PhotoSaver and an
 * EventBus. Only the PhotoSaver and the presenter are made here. ArCommonModule and StickerModule
 * are included alongside the empty BaseModule2.
 */
package com.cysavik.di2;

import com.cysavik.app.CysavikApp;
import com.cysavik.di.ArCommonModule;
import com.cysavik.di.StickerModule;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.util.CacheDirHolder;
import com.pribelio.effects.AnimationGroupLoader;
import com.pribelio.effects.PhotoSaver;
import com.pribelio.effects.StickerPackLoader;
import com.pribelio.presentation.ImageEditorPresenter;

import dagger.Module;
import dagger.Provides;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

@Module(includes = {
        BaseModule2.class,
        ArCommonModule.class,
        StickerModule.class
})
public abstract class VideoEditorModule {

    // The PhotoSaver receives, in order, a scheduler over the app's commonPool executor, the
    // Android main-thread scheduler and the cache directory holder.
    @Provides
    public static PhotoSaver provideVideoEditor(CacheDirHolder cacheDirHolder) {
        return new PhotoSaver(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(), cacheDirHolder);
    }

    // The binding is unscoped, so every injection makes a new presenter. Its PhotoSaver parameter
    // is resolved through provideVideoEditor above.
    @Provides
    public static ImageEditorPresenter provideVideoPresenter(DownloadClient downloadService, StickerPackLoader cutter, AnimationGroupLoader exporter, PhotoSaver videoData, EventBus eventBus) {
        return new ImageEditorPresenter(downloadService, cutter, exporter, videoData, eventBus);
    }
}
