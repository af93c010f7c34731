/*
 * Dagger members injector for MainActivity. injectMembers fills the fragment injector, the chat
 * repository and the View injector from their providers, taking a value from each provider on
 * every call. Each static method replaces one field, the View injector or the repository, with a
 * value the caller already holds, and leaves the other fields as they were.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.data_layer.repositories.ChatRepository;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class PlainActivityMembersInjector implements MembersInjector<MainActivity> {
  private javax.inject.Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  private javax.inject.Provider<ChatRepository> repositoryProvider;

  private javax.inject.Provider<DispatchingAndroidInjector<View>> viewInjectorProvider;

  public PlainActivityMembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
      Provider<ChatRepository> repositoryProvider,
      Provider<DispatchingAndroidInjector<View>> viewInjectorProvider) {
    this.fragmentInjectorProvider = fragmentInjectorProvider;
    this.repositoryProvider = repositoryProvider;
    this.viewInjectorProvider = viewInjectorProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    instance.mFragmentInjector = fragmentInjectorProvider.get();
    instance.dataRepository = repositoryProvider.get();
    // The View injector goes into the field named androidInjector, the same field that
    // injectViewInjector overwrites.
    instance.androidInjector = viewInjectorProvider.get();
  }

  public static void injectViewInjector(MainActivity instance,
      DispatchingAndroidInjector<View> viewInjector) {
    instance.androidInjector = viewInjector;
  }

  public static void injectRepository(MainActivity instance, ChatRepository repository) {
    instance.dataRepository = repository;
  }
}
