/*
 * Provides RoutePresenter statically from a RouteLoader resolved in the graph, which includes
 * CoreModule and MapDomainModule. Each request gets a new, unscoped presenter.
 */
package com.cysavik.di.module;

import com.cysavik.di.services.MapDomainModule;
import com.cysavik.map.domain.RouteLoader;
import com.cysavik.map.ui.RoutePresenter;

import dagger.Module;
import dagger.Provides;

@Module(includes = {CoreModule.class, MapDomainModule.class})
public final class MapModule {
    @Provides
    public static RoutePresenter provideMapPresenter(final RouteLoader loader) {
        return new RoutePresenter(loader);
    }
}
