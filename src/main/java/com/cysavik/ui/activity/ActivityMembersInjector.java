/*
 * Dagger members injector for MoisheMapActivity. injectMembers takes a value from the route
 * presenter provider and the location tracker provider on each call and writes them into the
 * activity's fields. Each static method sets a single field, for callers that already hold the
 * value.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import com.cysavik.map.ui.RoutePresenter;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class ActivityMembersInjector implements MembersInjector<MoisheMapActivity> {
  private javax.inject.Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  private javax.inject.Provider<RoutePresenter> mapProvider;

  private javax.inject.Provider<LocationTracker> locationProvider;

  public ActivityMembersInjector(
      javax.inject.Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
      javax.inject.Provider<RoutePresenter> mapProvider,
      javax.inject.Provider<LocationTracker> locationProvider) {
    this.fragmentInjectorProvider = fragmentInjectorProvider;
    this.mapProvider = mapProvider;
    this.locationProvider = locationProvider;
  }

  @Override
  public void injectMembers(MoisheMapActivity instance) {
    // Whether get returns a new or a shared instance depends on the scope of the binding behind
    // each provider.
    instance.mMoishePresenter = mapProvider.get();
    instance.locationDelegate = locationProvider.get();
  }

  public static void injectMapUi(MoisheMapActivity instance, RoutePresenter mapPresenter) {
    instance.mMoishePresenter = mapPresenter;
  }

  public static void injectLocationTracker(
      MoisheMapActivity instance, LocationTracker locationTracker) {
    instance.locationDelegate = locationTracker;
  }
}
