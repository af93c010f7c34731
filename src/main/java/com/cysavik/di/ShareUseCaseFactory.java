/*
 * Supplies ShareUseCase to Dagger through ProfileModule.provideShareUseCase, which needs an
 * ApiService, a WallRepository and an executor. The constructor is private, so the factory can
 * only be made through the Provider-taking create. The other create overload skips the factory and
 * returns a built use case.
 */
package com.cysavik.di;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.WallRepository;
import com.cysavik.profile.usecase.ShareUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ShareUseCaseFactory implements Factory<ShareUseCase> {
  private final Provider<ApiService> apiProvider;

  private final Provider<WallRepository> wallRepositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private ShareUseCaseFactory(Provider<ApiService> apiProvider,
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.apiProvider = apiProvider;
    this.wallRepositoryProvider = wallRepositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final ShareUseCase get() {
    // All three providers are read on each call, in api, repository, executor order. The module
    // returns a fresh use case, and a null would throw NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideShareUseCase(
            apiProvider.get(), wallRepositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the providers without calling them; nothing is resolved until get().
   */
  public static ShareUseCaseFactory create(Provider<ApiService> apiProvider,
      Provider<WallRepository> wallRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new ShareUseCaseFactory(apiProvider, wallRepositoryProvider, executorProvider);
  }

  /** Proxies a call to {@link ProfileModule#provideShareUseCase}. */
  public static ShareUseCase create(
      ApiService apiService, WallRepository wallRepository, NamedThreadPoolExecutor executor) {
    // Builds the use case at once from ready instances.
    return Preconditions.checkNotNull(
        ProfileModule.provideShareUseCase(apiService, wallRepository, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
