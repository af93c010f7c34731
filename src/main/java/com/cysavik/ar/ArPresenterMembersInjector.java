/*
 * Dagger members injector that sets the presenter field of a CreateARViewImpl to the ArView from
 * its provider; injectMembers casts the untyped instance, so any other type throws
 * ClassCastException.
 */
package com.cysavik.ar;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ArPresenterMembersInjector implements MembersInjector {

    @Override
    public final void injectMembers(Object instance) {
        injectPresenter((CreateARViewImpl) instance, presenterProvider.get());
    }

    private Provider<ArView> presenterProvider;

    public ArPresenterMembersInjector(Provider<ArView> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    public static void injectPresenter(CreateARViewImpl instance, ArView presenter) {
        instance.presenter = presenter;
    }
}
