/*
 * Builds an UploadAvatarAction on each get() by reading a SelfProfileRepository and the CommonPool
 * executor from their providers and passing them to
 * ProfileChangingDependenciesModule.provideUploadAvatar.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.profile.data.SelfProfileRepository;
import com.cysavik.profile.usecase.UploadAvatarAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UploadAvatarActionFactory implements Factory<UploadAvatarAction> {
  private final Provider<SelfProfileRepository> repositoryProvider;

  /**
   * Resolved only when get() runs, so constructing the factory touches no executor.
   */
  private final Provider<NamedThreadPoolExecutor> executorProvider;

  private UploadAvatarActionFactory(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public UploadAvatarAction get() {
    // The module method is static, so this factory holds no module. Every call produces a new
    // action, and a null result is rejected.
    return Preconditions.checkNotNull(
        ProfileChangingDependenciesModule.provideUploadAvatar(
            repositoryProvider.get(), executorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This is the factory's only public construction path.
   */
  public static UploadAvatarActionFactory create(
      Provider<SelfProfileRepository> repositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider) {
    return new UploadAvatarActionFactory(repositoryProvider, executorProvider);
  }
}
