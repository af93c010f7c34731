/*
 * Factory whose get call builds a new MessageRepository from the ApiService it pulls from the
 * provider at call time.
 */
package com.cysavik.data_layer.repositories;

import com.cysavik.api.ApiService;

import dagger.internal.Factory;

public final class ProfileRepositoryFactory implements Factory {
    private final javax.inject.Provider<ApiService> apiProvider;

    private ProfileRepositoryFactory(javax.inject.Provider<ApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }

    public static ProfileRepositoryFactory create(javax.inject.Provider<ApiService> apiProvider) {
        return new ProfileRepositoryFactory(apiProvider);
    }

    @Override
    public final Object get() {
        // The object built here is a MessageRepository, returned as Object, so callers must cast
        // it.
        return new MessageRepository(apiProvider.get());
    }
}
