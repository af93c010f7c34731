/*
 * Produces LoadPostCommentsAction for Dagger by passing a WallRepository and an executor to
 * ProfileModule.provideLoadPostCommentsAction. The inputs come from providers in get() or from the
 * caller in the static create.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.LoadPostCommentsAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoadPostCommentsActionFactory implements Factory<LoadPostCommentsAction> {
  private Provider<WallRepository> wallRepositoryProvider;

  private Provider<NamedThreadPoolExecutor> executorProvider;

  public LoadPostCommentsActionFactory(
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final LoadPostCommentsAction get() {
    // The repository provider is read before the executor provider on every call, and nothing is
    // cached here, so each call yields a newly constructed action. A null fails with
    // NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadPostCommentsAction(
            wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideLoadPostCommentsAction}. */
  public static LoadPostCommentsAction create(
      WallRepository wallRepository, NamedThreadPoolExecutor executor) {
    // Runs the same construction and null check but bypasses the providers.
    return Preconditions.checkNotNull(
        ProfileModule.provideLoadPostCommentsAction(wallRepository, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
