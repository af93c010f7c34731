/*
 * Factory whose get call builds a new repository, passing the ApiService it pulls from the
 * provider at call time.
 */
package com.cysavik.data_layer.repositories;

import com.cysavik.api.ApiService;

import dagger.internal.Factory;

public final class BaseRepositoryFactory implements Factory {
    private final javax.inject.Provider<ApiService> apiProvider;

    private BaseRepositoryFactory(javax.inject.Provider<ApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }

    public static BaseRepositoryFactory create(javax.inject.Provider<ApiService> apiProvider) {
        return new BaseRepositoryFactory(apiProvider);
    }

    @Override
    public final Object get() {
        // The object built here is a ChatRepository, returned as Object, so callers must cast it.
        return new ChatRepository(apiProvider.get());
    }
}
