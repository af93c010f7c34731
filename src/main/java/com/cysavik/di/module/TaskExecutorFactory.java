/*
 * Creates StickerPackSaveTask instances for Dagger. Each request takes a repository from the
 * provider and passes it to AsyncTaskModule's static provider method.
 */
package com.cysavik.di.module;

import com.cysavik.asynctask.StickerPackSaveTask;
import com.cysavik.model.sticker.StickerPackRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TaskExecutorFactory implements Factory<StickerPackSaveTask> {
  /**
   * The scoping of this provider decides whether tasks share a repository.
   */
  private final Provider<StickerPackRepository> modelProvider;

  private TaskExecutorFactory(Provider<StickerPackRepository> modelProvider) {
    this.modelProvider = modelProvider;
  }

  @Override
  public StickerPackSaveTask get() {
    // The task is built on CysavikApp's commonPool with main-thread delivery, so the app instance
    // must exist before get() runs.
    return (StickerPackSaveTask) Preconditions.checkNotNull(AsyncTaskModule.provideAsyncTaskExecutor(this.modelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only wraps the provider; no task is created until get().
   */
  public static TaskExecutorFactory create(Provider<StickerPackRepository> modelProvider) {
    return new TaskExecutorFactory(modelProvider);
  }
}
