/*
 * Produces a StoriesLoader for Dagger by passing the StoryRepository from its provider to
 * SuggestModule.provideStoriesLoader.
 */
package com.cysavik.di2;

import com.cysavik.data_layer.repositories.StoryRepository;
import com.cysavik.domain_layer.stories.StoriesLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryBindingFactory implements Factory {
    private final Provider<StoryRepository> repositoryProvider;

    private RepositoryBindingFactory(Provider<StoryRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static RepositoryBindingFactory create(Provider<StoryRepository> provider) {
        return new RepositoryBindingFactory(provider);
    }

    /**
     * The repository is fetched on every call. A null loader makes checkNotNull throw
     * NullPointerException with the shown message; otherwise the value is cast to StoriesLoader.
     */
    @Override
    public final Object get() {
        return (StoriesLoader) Preconditions.checkNotNull(SuggestModule.provideStoriesLoader(this.repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
