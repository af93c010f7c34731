/*
 * Fills the two injected fields of an EditorPostProcessingActivity from providers. injectMembers
 * calls each provider's get once per call and writes the fragment injector and the presenter
 * straight into the activity's fields, so those fields must be reachable from this package.
 */
package com.telrorix.presentation.post_proc;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class EditorPostProcessingActivityInjector implements MembersInjector<EditorPostProcessingActivity> {
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

    private Provider<FinalContentPresenter> presenterProvider;

    public EditorPostProcessingActivityInjector(
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
            Provider<FinalContentPresenter> presenterProvider) {
        this.fragmentInjectorProvider = fragmentInjectorProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public final void injectMembers(EditorPostProcessingActivity instance) {
        instance.mFragmentInjector = this.fragmentInjectorProvider.get();
        instance.presenter = this.presenterProvider.get();
    }

    /**
     * Sets only the presenter and leaves the fragment injector as it was, for callers that already
     * hold a presenter instance.
     */
    public static void injectPresenter(EditorPostProcessingActivity instance, FinalContentPresenter presenter) {
        instance.presenter = presenter;
    }
}
