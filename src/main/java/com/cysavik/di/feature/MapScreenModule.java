package com.cysavik.di.feature;

import dagger.Module;

/**
 * Bindings of the map screens (city tour, Baidu city tour, editor v2): the city-tour presenter
 * and its pin, geocoder and route use cases.
 */
@Module(includes = com.cysavik.di2.MapModule.class)
public abstract class MapScreenModule {
    private MapScreenModule() {
    }
}
