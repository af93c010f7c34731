/*
 * Supplies RouteLoader by passing an ApiService from apiClientProvider to
 * MapModule.provideMapRepository on every get. Each call yields a new loader with its own
 * scheduler over the app's common pool. A null result throws NullPointerException.
 */
package com.cysavik.di.services;

import com.cysavik.api.ApiService;
import com.cysavik.map.domain.RouteLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MapRepositoryFactory implements Factory<RouteLoader> {
    private final Provider<ApiService> apiClientProvider;

    private MapRepositoryFactory(Provider<ApiService> apiClientProvider) {
        this.apiClientProvider = apiClientProvider;
    }

    public static MapRepositoryFactory create(Provider<ApiService> apiClientProvider) {
        return new MapRepositoryFactory(apiClientProvider);
    }

    @Override
    public final RouteLoader get() {
        return Preconditions.checkNotNull(MapModule.provideMapRepository(apiClientProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
