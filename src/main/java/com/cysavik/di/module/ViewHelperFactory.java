/*
 * Builds a StickerPackPresenter for each request. It obtains a save task from the provider and
 * passes it to AsyncTaskModule.provideViewHelper.
 */
package com.cysavik.di.module;

import com.cysavik.asynctask.StickerPackSaveTask;
import com.cysavik.ui.view.sticker2.StickerPackPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ViewHelperFactory implements Factory<StickerPackPresenter> {
  /**
   * Each get() pulls a task from this provider, which may build a new one depending on how the
   * graph scopes it.
   */
  private final Provider<StickerPackSaveTask> taskProvider;

  private ViewHelperFactory(Provider<StickerPackSaveTask> taskProvider) {
    this.taskProvider = taskProvider;
  }

  @Override
  public StickerPackPresenter get() {
    // A null result from the provider method raises a NullPointerException carrying this message.
    return (StickerPackPresenter)Preconditions.checkNotNull(AsyncTaskModule.provideViewHelper(this.taskProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the provider without resolving it.
   */
  public static ViewHelperFactory create(Provider<StickerPackSaveTask> taskProvider) {
    return new ViewHelperFactory(taskProvider);
  }
}
