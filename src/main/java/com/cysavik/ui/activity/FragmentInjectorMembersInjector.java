package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

/**
 * Sets BaseActivity2.mFragmentInjector from the provider. injectFragmentInjector sets the same
 * field from a given injector, without the provider.
 */
public final class FragmentInjectorMembersInjector implements MembersInjector<BaseActivity2> {
  private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  public FragmentInjectorMembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider) {
    this.fragmentInjectorProvider = fragmentInjectorProvider;
  }

  @Override
  public void injectMembers(BaseActivity2 instance) {
    instance.mFragmentInjector = fragmentInjectorProvider.get();
  }

  public static void injectFragmentInjector(BaseActivity2 instance,
      DispatchingAndroidInjector<Fragment> fragmentInjector) {
    instance.mFragmentInjector = fragmentInjector;
  }
}
