/*
 * Dagger members injector for EditorV2Activity. Each injectMembers call fills the activity's
 * fragment injector and View injector from two providers. injectViewInjector sets only the View
 * injector, from a value the caller supplies.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class EditorV2ActivityMembersInjector implements MembersInjector<EditorV2Activity> {
  private javax.inject.Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  private javax.inject.Provider<DispatchingAndroidInjector<View>> viewInjectorProvider;

  public EditorV2ActivityMembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<View>> viewInjectorProvider) {
    this.fragmentInjectorProvider = fragmentInjectorProvider;
    this.viewInjectorProvider = viewInjectorProvider;
  }

  @Override
  public void injectMembers(EditorV2Activity instance) {
    instance.mFragmentInjector = fragmentInjectorProvider.get();
    // The View injector goes into the field named androidInjector, the same field that
    // injectViewInjector overwrites.
    instance.androidInjector = viewInjectorProvider.get();
  }

  public static void injectViewInjector(EditorV2Activity instance,
      DispatchingAndroidInjector<View> viewInjector) {
    instance.androidInjector = viewInjector;
  }
}
