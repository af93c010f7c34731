/*
 * Dagger MembersInjector for BaseAppCompatActivity. injectMembers asks the provider for a value on
 * every call, so whether instances get a shared or a fresh injector depends on the provider. The
 * static method lets a caller assign an injector it has already built.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

/**
 * Sets BaseAppCompatActivity.mFragmentInjector from the provider. injectFragmentInjector sets the same
 * field from a given injector, without the provider.
 */
public final class FragmentInjectorMembersInjector implements MembersInjector<BaseAppCompatActivity> {
  /**
   * Read on each injectMembers call, never cached here.
   */
  private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  public FragmentInjectorMembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider) {
    this.fragmentInjectorProvider = fragmentInjectorProvider;
  }

  @Override
  public void injectMembers(BaseAppCompatActivity instance) {
    instance.mFragmentInjector = fragmentInjectorProvider.get();
  }

  public static void injectFragmentInjector(BaseAppCompatActivity instance,
      DispatchingAndroidInjector<Fragment> fragmentInjector) {
    instance.mFragmentInjector = fragmentInjector;
  }
}
