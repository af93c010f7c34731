/*
 * Gives Dagger a LoadPostLikesAction built by ProfileModule.provideLoadPostLikesAction from a
 * WallRepository and an executor. get() reads them from providers, while the static create
 * receives them as arguments.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.LoadPostLikesAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoadPostLikesActionFactory implements Factory<LoadPostLikesAction> {
  private Provider<WallRepository> wallRepositoryProvider;

  private Provider<NamedThreadPoolExecutor> executorProvider;

  public LoadPostLikesActionFactory(
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final LoadPostLikesAction get() {
    // Nothing is cached between calls: each get() reads both providers and returns a new action,
    // and checkNotNull turns a null from the module into NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadPostLikesAction(
            wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideLoadPostLikesAction}. */
  public static LoadPostLikesAction create(
      WallRepository wallRepository, NamedThreadPoolExecutor executor) {
    // Takes already resolved dependencies and applies the same null check.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadPostLikesAction(wallRepository, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
