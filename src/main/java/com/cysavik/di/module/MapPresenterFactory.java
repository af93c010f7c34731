/*
 * Dagger factory for RoutePresenter. It calls the static MapModule.provideMapPresenter with a
 * RouteLoader from its provider, so it holds no module instance, and each get() builds a new
 * presenter.
 */
package com.cysavik.di.module;

import com.cysavik.map.domain.RouteLoader;
import com.cysavik.map.ui.RoutePresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MapPresenterFactory implements Factory<RoutePresenter> {
    private final Provider<RouteLoader> provider;

    private MapPresenterFactory(final Provider<RouteLoader> provider) {
        this.provider = provider;
    }

    public static MapPresenterFactory create(final Provider<RouteLoader> provider) {
        return new MapPresenterFactory(provider);
    }

    @Override
    public RoutePresenter get() {
        // A null presenter throws NullPointerException with this message.
        return Preconditions.checkNotNull(MapModule.provideMapPresenter(this.provider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
