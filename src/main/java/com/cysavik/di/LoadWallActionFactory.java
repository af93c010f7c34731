/*
 * Provides LoadWallAction to Dagger through ProfileModule.provideLoadWallAction, feeding it a
 * WallRepository and an executor. There are two static create overloads: the one taking Providers
 * returns a factory, and the one taking instances returns a built action at once.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.LoadWallAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoadWallActionFactory implements Factory<LoadWallAction> {
  private final Provider<WallRepository> wallRepositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private LoadWallActionFactory(Provider<WallRepository> wallRepositoryProvider,
                                 Provider<NamedThreadPoolExecutor> executorProvider) {
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final LoadWallAction get() {
    // Reads both providers anew on each call, and the module builds a new action every time. A
    // null from the module throws NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadWallAction(
            wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This is the only route to a factory, because the constructor is private. Java picks this
   * overload when Provider arguments are passed.
   */
  public static LoadWallActionFactory create(
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new LoadWallActionFactory(wallRepositoryProvider, executorProvider);
  }

  /** Proxies a call to {@link ProfileModule#provideLoadWallAction}. */
  public static LoadWallAction create(
      WallRepository wallRepository, NamedThreadPoolExecutor executor) {
    // Builds the action immediately from the given instances, with the same null check.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadWallAction(wallRepository, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
