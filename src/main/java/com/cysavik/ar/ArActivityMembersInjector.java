/*
 * Dagger members injector for ARExamineCityTourActivity: injectMembers asks the provider for an
 * ArView on each call and assigns it to the activity's presenter field through the static
 * injectPresenter.
 */
package com.cysavik.ar;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ArActivityMembersInjector implements MembersInjector<ARExamineCityTourActivity> {

    private Provider<ArView> presenterProvider;

    public ArActivityMembersInjector(Provider<ArView> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public final void injectMembers(ARExamineCityTourActivity instance) {
        injectPresenter(instance, this.presenterProvider.get());
    }

    public static void injectPresenter(ARExamineCityTourActivity instance, ArView presenter) {
        instance.presenter = presenter;
    }
}
