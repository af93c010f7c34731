/*
 * Supplies UpdatePrivacyUseCase to Dagger from an ApiService and an executor through
 * ProfileModule.provideUpdatePrivacyUseCase. The two inputs are either read from providers in
 * get() or passed to the static create.
 */
package com.cysavik.di;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.usecase.UpdatePrivacyUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UpdatePrivacyUseCaseFactory implements Factory<UpdatePrivacyUseCase> {
  private Provider<ApiService> apiProvider;

  private Provider<NamedThreadPoolExecutor> executorProvider;

  public UpdatePrivacyUseCaseFactory(
      Provider<ApiService> apiProvider, Provider<NamedThreadPoolExecutor> executorProvider) {
    this.apiProvider = apiProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public final UpdatePrivacyUseCase get() {
    // Providers are queried on each call, the ApiService first. The module builds a new use case
    // every time, and a null triggers NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideUpdatePrivacyUseCase(apiProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideUpdatePrivacyUseCase}. */
  public static UpdatePrivacyUseCase create(
      ApiService apiService, NamedThreadPoolExecutor executor) {
    // Here the caller supplies the instances, bypassing the providers.
    return Preconditions.checkNotNull(
        ProfileModule.provideUpdatePrivacyUseCase(apiService, executor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
