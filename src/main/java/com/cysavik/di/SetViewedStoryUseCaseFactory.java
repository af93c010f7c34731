/*
 * Builds SetViewedStoryUseCase for Dagger from three dependencies: a StoryRepository, an executor
 * and a StoryUpdatesManager. get() reads each from its provider and hands them to
 * ProfileModule.provideSetViewedStoryUseCase, and the static create takes the same three objects
 * directly.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.StoryRepository;
import com.cysavik.profile.usecase.SetViewedStoryUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SetViewedStoryUseCaseFactory implements Factory<SetViewedStoryUseCase> {
  private Provider<StoryRepository> storyRepositoryProvider;

  private Provider<NamedThreadPoolExecutor> executorProvider;

  private Provider<StoryUpdatesManager> storyUpdatesManagerProvider;

  public SetViewedStoryUseCaseFactory(
      Provider<StoryRepository> storyRepositoryProvider,
      Provider<NamedThreadPoolExecutor> executorProvider,
      Provider<StoryUpdatesManager> storyUpdatesManagerProvider) {
    this.storyRepositoryProvider = storyRepositoryProvider;
    this.executorProvider = executorProvider;
    this.storyUpdatesManagerProvider = storyUpdatesManagerProvider;
  }

  @Override
  public final SetViewedStoryUseCase get() {
    // On each call the providers are read in parameter order, repository, executor, then updates
    // manager, and the module creates a new use case every time. A null result throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        ProfileModule.provideSetViewedStoryUseCase(
            storyRepositoryProvider.get(),
            executorProvider.get(),
            storyUpdatesManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Proxies a call to {@link ProfileModule#provideSetViewedStoryUseCase}. */
  public static SetViewedStoryUseCase create(
      StoryRepository storyRepository,
      NamedThreadPoolExecutor executor,
      StoryUpdatesManager storyUpdatesManager) {
    // The arguments must follow the module method's order: repository, executor, manager.
    return Preconditions.checkNotNull(
        ProfileModule.provideSetViewedStoryUseCase(storyRepository, executor, storyUpdatesManager),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
