/*
 * Fills the presenter and location tracker fields of a CityTourFragment from two providers, in the
 * form dagger's MembersInjector expects. injectMembers takes one instance from each provider per
 * call and hands it to the static setters, which can also be called alone to set a single field.
 */
package com.cysavik.map.ui;

import com.cysavik.ui.activity.LocationTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ARCityActivityMembersInjector implements MembersInjector<CityTourFragment> {
    private Provider<ARCityPresenter> arPresenterProvider;
    private Provider<LocationTracker> locationDelegateProvider;

    public ARCityActivityMembersInjector(Provider<ARCityPresenter> arPresenterProvider,
            Provider<LocationTracker> locationDelegateProvider) {
        this.arPresenterProvider = arPresenterProvider;
        this.locationDelegateProvider = locationDelegateProvider;
    }

    public static MembersInjector<CityTourFragment> create(Provider<ARCityPresenter> arPresenterProvider,
            Provider<LocationTracker> locationDelegateProvider) {
        return new ARCityActivityMembersInjector(arPresenterProvider, locationDelegateProvider);
    }

    @Override
    public final void injectMembers(CityTourFragment instance) {
        injectARCityPresenter(instance, this.arPresenterProvider.get());
        injectLocationDelegate(instance, this.locationDelegateProvider.get());
    }

    /**
     * The setters write the fragment's fields directly, so those fields must be visible to this
     * package.
     */
    public static void injectARCityPresenter(CityTourFragment instance, ARCityPresenter mARCityPresenter) {
        instance.mARCityPresenter = mARCityPresenter;
    }

    public static void injectLocationDelegate(CityTourFragment instance, LocationTracker mLocationDelegate) {
        instance.mLocationDelegate = mLocationDelegate;
    }
}
