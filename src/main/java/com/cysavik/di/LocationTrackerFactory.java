/*
 * Supplies LocationTracker objects from AppModule, either through get() on an instance or through
 * the static proxy that takes the module as an argument.
 */
package com.cysavik.di;

import com.cysavik.ui.activity.LocationTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocationTrackerFactory implements Factory<LocationTracker> {
  private AppModule module;

  public LocationTrackerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public LocationTracker get() {
    // AppModule creates a new tracker on each call, so every get() returns a distinct object.
    return Preconditions.checkNotNull(
        module.provideLocationTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static LocationTracker proxyProvideLocationTracker(AppModule instance) {
    return Preconditions.checkNotNull(
        instance.provideLocationTracker(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
