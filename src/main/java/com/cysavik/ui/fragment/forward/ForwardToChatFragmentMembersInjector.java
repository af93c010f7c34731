/*
 * Sets the presenter field of a ForwardToChatFragment for Dagger: injectMembers asks the provider
 * for a value on each call and casts the instance, which must be a ForwardToChatFragment, while
 * injectPresenter assigns a given presenter directly. The provider is kept from construction.
 */
package com.cysavik.ui.fragment.forward;

import com.cysavik.basemvp.Navigator;
import com.cysavik.ui.view.chat.ChatListSubView;
import com.cysavik.ui.view.chat.chatlist.ChatListViewContract;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForwardToChatFragmentMembersInjector implements MembersInjector {
  private Provider<ChatListViewContract<ChatListSubView, Navigator>> presenterProvider;

  public ForwardToChatFragmentMembersInjector(
      Provider<ChatListViewContract<ChatListSubView, Navigator>> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public final void injectMembers(Object instance) {
    ((ForwardToChatFragment) instance).presenter = presenterProvider.get();
  }

  public static void injectPresenter(ForwardToChatFragment instance, ChatListViewContract<ChatListSubView, Navigator> presenter) {
    instance.presenter = presenter;
  }
}
