/*
 * Supplies DeletePostUseCase objects to Dagger. get() reads the repository and executor providers
 * and passes them to ProfileModule.provideDeletePostUseCase, and the factory itself can only be
 * obtained through the static create.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.DeletePostUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeletePostUseCaseFactory implements Factory<DeletePostUseCase> {
  private final Provider<WallRepository> wallRepositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private DeletePostUseCaseFactory(Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final DeletePostUseCase get() {
    // Each call yields a freshly built use case, and checkNotNull turns a null from the module
    // into a NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideDeletePostUseCase(
            wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The constructor is private, so this is the only way to get the factory; it stores the
   * providers without reading them.
   */
  public static DeletePostUseCaseFactory create(Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new DeletePostUseCaseFactory(wallRepositoryProvider, executorProvider);
  }

}
