/*
 * Sets a fragment's presenter field with an instance from the given provider. injectMembers asks
 * the provider for a new instance on each call, and injectPresenter lets a caller assign a
 * presenter it already has.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import dagger.MembersInjector;

import javax.inject.Provider;

import com.cysavik.ui.view.chat.attachments.stickers.mvp.ChatStickerPresenter;

public final class StickerAttachmentFragmentInjector<Presenter extends ChatStickerPresenter>
    implements MembersInjector<StickerAttachmentFragment<Presenter>> {
  private Provider<Presenter> presenterProvider;

  public StickerAttachmentFragmentInjector(Provider<Presenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public final void injectMembers(StickerAttachmentFragment<Presenter> instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static <Presenter extends ChatStickerPresenter> void injectPresenter(
      StickerAttachmentFragment<Presenter> instance, Presenter presenter) {
    // Writes straight to the public field, so the fragment can use presenter from onViewCreated
    // onward.
    instance.presenter = presenter;
  }
}
