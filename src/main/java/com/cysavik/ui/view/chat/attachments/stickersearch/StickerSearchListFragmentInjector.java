/*
 * Dagger members injector that sets the presenter field of a StickerSearchListFragment:
 * injectMembers fetches a presenter from the provider on each call and passes it to the static
 * injectPresenter.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StickerSearchListFragmentInjector implements MembersInjector {
  private Provider<StickerSearchPresenter> presenterProvider;

  public StickerSearchListFragmentInjector(Provider<StickerSearchPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public final void injectMembers(Object object) {
    injectPresenter((StickerSearchListFragment) object, presenterProvider.get());
  }

  public static void injectPresenter(StickerSearchListFragment instance, StickerSearchPresenter presenter) {
    instance.presenter = presenter;
  }
}
