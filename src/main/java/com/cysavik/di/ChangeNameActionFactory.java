/*
 * Supplies ChangeNameAction objects. Each get() reads the SelfProfileRepository and the CommonPool
 * executor from their providers and hands them to the static
 * ProfileChangingDependenciesModule.provideChangeName.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.usecase.ChangeNameAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChangeNameActionFactory implements Factory<ChangeNameAction> {
  /**
   * Held as a provider rather than an instance, so the repository is fetched at each get().
   */
  private final Provider<SelfProfileRepository> repositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private ChangeNameActionFactory(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public ChangeNameAction get() {
    // The static module method builds a new action with fresh schedulers each time, and a null
    // result is rejected here.
    return Preconditions.checkNotNull(
        ProfileChangingDependenciesModule.provideChangeName(
            repositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ChangeNameActionFactory create(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new ChangeNameActionFactory(repositoryProvider, executorProvider);
  }
}
