/*
 * Builds LoadWallPostAction for Dagger, feeding ProfileModule.provideLoadWallPostAction a
 * WallRepository and an executor. These are either fetched from providers in get() or handed to
 * the static create.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.LoadWallPostAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoadWallPostActionFactory implements Factory<LoadWallPostAction> {
  private Provider<WallRepository> wallRepositoryProvider;

  private Provider<NamedThreadPoolExecutor> executorProvider;

  public LoadWallPostActionFactory(
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final LoadWallPostAction get() {
    // Each call resolves both providers again and gets a newly built action from the module. A
    // null result stops with NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadWallPostAction(
            wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideLoadWallPostAction}. */
  public static LoadWallPostAction create(
      WallRepository wallRepository, NamedThreadPoolExecutor executor) {
    // Same construction and null check, without going through the providers.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadWallPostAction(wallRepository, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
