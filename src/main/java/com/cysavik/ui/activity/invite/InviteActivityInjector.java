/*
 * Dagger members injector for InviteActivity. injectMembers sets the fragment injector and the
 * invite presenter from their providers. The presenter is written through a static helper that can
 * also assign it alone. Every call pulls new values from the providers.
 */
package com.cysavik.ui.activity.invite;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class InviteActivityInjector implements MembersInjector<InviteActivity> {
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;
    private Provider<InvitePresenter> presenterProvider;

    public InviteActivityInjector(Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
            Provider<InvitePresenter> presenterProvider) {
        this.fragmentInjectorProvider = fragmentInjectorProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override public final void injectMembers(InviteActivity instance) {
        instance.mFragmentInjector = fragmentInjectorProvider.get();
        injectPresenter(instance, presenterProvider.get());
    }

    public static void injectPresenter(InviteActivity activity, InvitePresenter presenter) {
        activity.presenter = presenter;
    }
}
