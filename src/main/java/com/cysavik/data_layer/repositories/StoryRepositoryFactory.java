/*
 * Factory whose get call builds a new StoryRepository from the ApiService it pulls from the
 * provider at call time.
 */
package com.cysavik.data_layer.repositories;

import com.cysavik.api.ApiService;

import dagger.internal.Factory;

public final class StoryRepositoryFactory implements Factory {
    private final javax.inject.Provider<ApiService> apiProvider;

    private StoryRepositoryFactory(javax.inject.Provider<ApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }

    public static StoryRepositoryFactory create(javax.inject.Provider<ApiService> apiProvider) {
        return new StoryRepositoryFactory(apiProvider);
    }

    @Override
    public final Object get() {
        // Each call returns a separate repository, typed as Object, so callers must cast it.
        return new StoryRepository(apiProvider.get());
    }
}
