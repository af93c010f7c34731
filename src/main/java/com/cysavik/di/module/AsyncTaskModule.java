package com.cysavik.di.module;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.StickerPackSaveTask;
import com.cysavik.model.sticker.StickerPackRepository;
import com.cysavik.ui.view.sticker2.StickerPackPresenter;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Supplies the chain repository, save task, presenter. None of these methods is scoped, so every
 * injection builds new instances.
 */
@Module(includes = CoreModule.class)
public final class AsyncTaskModule {

  @Provides
  public static StickerPackPresenter provideViewHelper(final StickerPackSaveTask saveTask) {
    return new StickerPackPresenter(saveTask);
  }

  @Provides
  public static StickerPackSaveTask provideAsyncTaskExecutor(final StickerPackRepository model) {
    // Work runs on the shared commonPool and results arrive on the Android main thread.
    // CysavikApp's instance must exist when this provider runs.
    return new StickerPackSaveTask(Schedulers.from(CysavikApp.getInstance().commonPool),
            AndroidSchedulers.mainThread(),
            model);
  }

  @Provides
  public static StickerPackRepository provideModelHelper() {
    return new StickerPackRepository();
  }

}
