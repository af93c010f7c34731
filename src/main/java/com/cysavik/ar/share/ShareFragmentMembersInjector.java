/*
 * Dagger members injector for ShareFragment. injectMembers takes a presenter from the provider on
 * each call and passes it to injectPresenter, which assigns the fragment's public presenter field
 * directly.
 */
package com.cysavik.ar.share;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShareFragmentMembersInjector implements MembersInjector<ShareFragment> {
  private Provider<SharePresenter<ARShareView>> presenterProvider;

  public ShareFragmentMembersInjector(Provider<SharePresenter<ARShareView>> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ShareFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(ShareFragment instance, SharePresenter<ARShareView> presenter) {
    instance.presenter = presenter;
  }

}
