/*
 * Builds a ChangeGenderAction for each get() request. It resolves the profile repository and the
 * CommonPool executor through providers, then calls ProfileChangingDependenciesModule's static
 * method with them.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.usecase.ChangeGenderAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChangeGenderActionFactory implements Factory<ChangeGenderAction> {
  private final Provider<SelfProfileRepository> repositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private ChangeGenderActionFactory(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public ChangeGenderAction get() {
    // Both providers are read in argument order on every call, and the resulting action is never
    // cached, so two calls return two actions.
    return Preconditions.checkNotNull(
        ProfileChangingDependenciesModule.provideChangeGender(
            repositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the two providers, because the constructor is private.
   */
  public static ChangeGenderActionFactory create(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new ChangeGenderActionFactory(repositoryProvider, executorProvider);
  }
}
