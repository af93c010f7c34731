/*
 * Builds a ChangeBirthdayAction on each get(). It reads a SelfProfileRepository and the CommonPool
 * executor from their providers and passes them to ProfileChangingDependenciesModule's static
 * provider method.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.usecase.ChangeBirthdayAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChangeBirthdayActionFactory implements Factory<ChangeBirthdayAction> {
  /**
   * Both dependencies are held as providers and resolved only inside get(), never at construction.
   */
  private final Provider<SelfProfileRepository> repositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private ChangeBirthdayActionFactory(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public ChangeBirthdayAction get() {
    // No module field is needed because the provider method is static. Each call produces a new
    // action, and a null result throws a NullPointerException.
    return Preconditions.checkNotNull(
        ProfileChangingDependenciesModule.provideChangeBirthday(
            repositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This is the only way to build the factory, since the constructor is private.
   */
  public static ChangeBirthdayActionFactory create(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new ChangeBirthdayActionFactory(repositoryProvider, executorProvider);
  }
}
