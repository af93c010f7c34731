package com.cysavik.di.services;

import dagger.Module;

/**
 * The map domain bindings (RouteLoader, ReverseGeocoder) of MapModule, under the name the map
 * screens' module includes.
 */
@Module(includes = MapModule.class)
public final class MapDomainModule {
}
