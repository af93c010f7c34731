/*
 * Creates a ChangeNicknameAction per request by resolving the SelfProfileRepository and the
 * CommonPool executor from providers and forwarding both to
 * ProfileChangingDependenciesModule.provideChangeNickname.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.usecase.ChangeNicknameAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChangeNicknameActionFactory implements Factory<ChangeNicknameAction> {
  private final Provider<SelfProfileRepository> repositoryProvider;

  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private ChangeNicknameActionFactory(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public ChangeNicknameAction get() {
    // Because the module method is static, this factory keeps no module reference. Every call
    // yields a new action, and a null result fails with the message below.
    return Preconditions.checkNotNull(
        ProfileChangingDependenciesModule.provideChangeNickname(
            repositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Because the constructor is private, this static method is how the factory is built.
   */
  public static ChangeNicknameActionFactory create(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new ChangeNicknameActionFactory(repositoryProvider, executorProvider);
  }
}
