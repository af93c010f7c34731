/*
 * Dagger members injector for ChatActivity. injectMembers writes the fragment injector and the
 * message sender from their providers into the activity. injectChatService sets only the message
 * sender, for a caller that already has one.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import com.cysavik.service.MessageSender;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class ChatActivityMembersInjector implements MembersInjector<ChatActivity> {
  private javax.inject.Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  private javax.inject.Provider<MessageSender> chatServiceProvider;

  public ChatActivityMembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
      Provider<MessageSender> chatServiceProvider) {
    this.fragmentInjectorProvider = fragmentInjectorProvider;
    this.chatServiceProvider = chatServiceProvider;
  }

  @Override
  public void injectMembers(ChatActivity instance) {
    instance.mFragmentInjector = fragmentInjectorProvider.get();
    instance.chatSyncService = chatServiceProvider.get();
  }

  /**
   * Replaces only chatSyncService and leaves mFragmentInjector as it was.
   */
  public static void injectChatService(ChatActivity instance, MessageSender chatSyncService) {
    instance.chatSyncService = chatSyncService;
  }
}
