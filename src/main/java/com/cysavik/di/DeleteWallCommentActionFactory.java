/*
 * Hands Dagger a DeleteWallCommentAction built by ProfileModule.provideDeleteWallCommentAction
 * from a WallRepository and an executor. These are read from providers in get() or passed straight
 * to the static create.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.DeleteWallCommentAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeleteWallCommentActionFactory implements Factory<DeleteWallCommentAction> {
  private Provider<WallRepository> wallRepositoryProvider;

  private Provider<NamedThreadPoolExecutor> executorProvider;

  public DeleteWallCommentActionFactory(
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final DeleteWallCommentAction get() {
    // Providers are queried on each call, repository before executor, and the module creates a new
    // action every time. A null return fails with NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideDeleteWallCommentAction(
            wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideDeleteWallCommentAction}. */
  public static DeleteWallCommentAction create(
      WallRepository wallRepository, NamedThreadPoolExecutor executor) {
    // Skips the providers entirely, so the caller decides which repository and executor instances
    // are used.
    return Preconditions.checkNotNull(
        ProfileModule.provideDeleteWallCommentAction(wallRepository, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
