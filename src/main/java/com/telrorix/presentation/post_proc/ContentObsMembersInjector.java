/*
 * Dagger members injector that takes a ContentPresenter provider and sets the presenter field of a
 * ContentFragment.
 */
package com.telrorix.presentation.post_proc;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContentObsMembersInjector implements MembersInjector {
    private Provider<ContentPresenter> presenter;

    public ContentObsMembersInjector(Provider<ContentPresenter> presenter) {
        this.presenter = presenter;
    }

    public static void injectPresenter(ContentFragment instance,
                                       ContentPresenter presenter) {
        instance.presenter = presenter;
    }

    @Override
    public final void injectMembers(Object instance) {
        // The unchecked cast throws for anything but a ContentFragment, and each call asks the
        // provider for a presenter.
        injectPresenter((ContentFragment) instance, presenter.get());
    }
}
