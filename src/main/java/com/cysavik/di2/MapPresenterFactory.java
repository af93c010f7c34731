/*
 * Builds ARCityPresenter objects for Dagger by resolving three providers and passing their values
 * to MapModule.provideMapPresenter on every get.
 */
package com.cysavik.di2;

import com.cysavik.map.domain.PinSaver;
import com.cysavik.map.domain.ReverseGeocoder;
import com.cysavik.map.domain.RouteLoader;
import com.cysavik.map.ui.ARCityPresenter;

import javax.inject.Provider;

public final class MapPresenterFactory implements dagger.internal.Factory<ARCityPresenter> {
    /**
     * Supplies the PinSaver, which is the first argument of the presenter.
     */
    private final Provider<PinSaver> interactorProvider;

    /**
     * Supplies the ReverseGeocoder, which is the second argument.
     */
    private final Provider<ReverseGeocoder> domainProvider;

    /**
     * Supplies the RouteLoader, which is the last argument.
     */
    private final Provider<RouteLoader> repositoryProvider;

    private MapPresenterFactory(
            Provider<PinSaver> interactorProvider,
            Provider<ReverseGeocoder> domainProvider,
            Provider<RouteLoader> repositoryProvider
    ) {
        this.interactorProvider = interactorProvider;
        this.domainProvider = domainProvider;
        this.repositoryProvider = repositoryProvider;
    }

    /**
     * The providers are queried in the order PinSaver, ReverseGeocoder, RouteLoader, which is also
     * the module method's parameter order. No value is cached between calls, and a null presenter
     * raises NullPointerException.
     */
    @Override public ARCityPresenter get() {
        return dagger.internal.Preconditions.checkNotNull(
                MapModule.provideMapPresenter(
                        interactorProvider.get(), domainProvider.get(), repositoryProvider.get()
                ), "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Stores the arguments unchanged. Because the constructor is private, this is the only way to
     * build the factory.
     */
    public static MapPresenterFactory create(
            Provider<PinSaver> interactorProvider,
            Provider<ReverseGeocoder> domainProvider,
            Provider<RouteLoader> repositoryProvider
    ) {
        return new MapPresenterFactory(interactorProvider, domainProvider, repositoryProvider);
    }
}
