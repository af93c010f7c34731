/*
 * Supplies ReverseGeocoder by taking a Context from contextProvider on each get and passing it to
 * MapModule.provideMapDataSource. That method reads the app's common pool, so the app instance
 * must already exist. A null result throws NullPointerException.
 */
package com.cysavik.di.services;

import android.content.Context;

import com.cysavik.map.domain.ReverseGeocoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MapDataSourceFactory implements Factory<ReverseGeocoder> {
  private final Provider<Context> contextProvider;

  private MapDataSourceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static MapDataSourceFactory create(Provider<Context> contextProvider) {
    return new MapDataSourceFactory(contextProvider);
  }

  @Override
  public final ReverseGeocoder get() {
    return Preconditions.checkNotNull(MapModule.provideMapDataSource(contextProvider.get()),
                   "Cannot return null from a non-@Nullable @Provides method");
  }
}
