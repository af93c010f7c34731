/*
 * Dagger members injector for ProfileActivity. injectMembers takes a value from each provider and
 * writes it straight into the activity's fields: the fragment injector goes into
 * mFragmentInjector, and the view injector goes into androidInjector. The view injector is written
 * through a static helper that can also be called on its own. Each call asks the providers again.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class ProfileActivityInjector implements MembersInjector<ProfileActivity> {
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;
    private Provider<DispatchingAndroidInjector<View>> viewInjectorProvider;

    public ProfileActivityInjector(Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
            Provider<DispatchingAndroidInjector<View>> viewInjectorProvider) {
        this.fragmentInjectorProvider = fragmentInjectorProvider;
        this.viewInjectorProvider = viewInjectorProvider;
    }

    @Override public final void injectMembers(ProfileActivity instance) {
        instance.mFragmentInjector = fragmentInjectorProvider.get();
        injectViewInjector(instance, viewInjectorProvider.get());
    }

    public static void injectViewInjector(ProfileActivity activity, DispatchingAndroidInjector<View> viewInjector) {
        activity.androidInjector = viewInjector;
    }
}
