/*
 * Sets the two injector fields of an ARBaseActivity from Dagger providers. injectMembers takes a
 * value from each provider on every call and writes it straight into the activity's
 * package-private fields, so this class has to stay in the activity's package.
 */
package com.cysavik.ar;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.ar.game.ReplyArView;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class ARActivityMembersInjector<T extends ReplyArView> implements MembersInjector<ARBaseActivity<T>> {
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;
	private Provider<DispatchingAndroidInjector<View>> androidInjectorProvider;

	public ARActivityMembersInjector(Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
			Provider<DispatchingAndroidInjector<View>> androidInjectorProvider) {
		this.fragmentInjectorProvider = fragmentInjectorProvider;
		this.androidInjectorProvider = androidInjectorProvider;
	}

	@Override
	public final void injectMembers(ARBaseActivity<T> instance) {
		instance.mFragmentInjector = fragmentInjectorProvider.get();
		instance.injector = androidInjectorProvider.get();
	}

    /**
     * Static setter for callers that already hold the view injector; it leaves mFragmentInjector
     * as it was.
     */
    public static <T extends ReplyArView> void injectAndroidInjector(
			ARBaseActivity<T> instance, DispatchingAndroidInjector<View> androidInjector) {
		instance.injector = androidInjector;
	}
}
