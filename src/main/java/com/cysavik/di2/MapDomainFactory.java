/*
 * Builds a PinSaver on each get by passing the resolved ApiService to
 * MapModule.provideMapInteractor in this package.
 */
package com.cysavik.di2;

import com.cysavik.api.ApiService;
import com.cysavik.map.domain.PinSaver;

import javax.inject.Provider;

public final class MapDomainFactory implements dagger.internal.Factory<PinSaver> {
    private final Provider<ApiService> apiProvider;

    private MapDomainFactory(Provider<ApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Throws NullPointerException with the message below if the module method returns null.
     */
    @Override public PinSaver get() {
        return dagger.internal.Preconditions.checkNotNull(MapModule.provideMapInteractor(apiProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static MapDomainFactory create(Provider<ApiService> apiProvider) {
        return new MapDomainFactory(apiProvider);
    }
}
