/*
 * Fills the two BroadcastReceiver fields of a CallService from Dagger providers. The constructor
 * or create captures one provider per field, and injectMembers then calls get on each provider and
 * assigns the results. The static inject methods assign one ready value directly, with no
 * provider. The fields are written directly, so they must stay visible to this package.
 */
package com.dalromex.service;

import android.content.BroadcastReceiver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CallService_MembersInjector implements MembersInjector<CallService> {
  private final Provider<BroadcastReceiver> callsReceiverProvider;

  private final Provider<BroadcastReceiver> mediaButtonBroadcastReceiverProvider;

  public CallService_MembersInjector(
      Provider<BroadcastReceiver> callsReceiverProvider,
      Provider<BroadcastReceiver> mediaButtonBroadcastReceiverProvider) {
    this.callsReceiverProvider = callsReceiverProvider;
    this.mediaButtonBroadcastReceiverProvider = mediaButtonBroadcastReceiverProvider;
  }

  @Override
  public final void injectMembers(CallService instance) {
    // Each call asks the provider again, so whether instances are shared depends on the provider's
    // binding.
    instance.callsReceiver = callsReceiverProvider.get();
    instance.mediaButtonBroadcastReceiver = mediaButtonBroadcastReceiverProvider.get();
  }

  public static MembersInjector<CallService> create(
      Provider<BroadcastReceiver> callsReceiverProvider,
      Provider<BroadcastReceiver> mediaButtonBroadcastReceiverProvider) {
    return new CallService_MembersInjector(
        callsReceiverProvider, mediaButtonBroadcastReceiverProvider);
  }

  public static void injectCallsReceiver(
      CallService instance, BroadcastReceiver callsReceiver) {
    instance.callsReceiver = callsReceiver;
  }

  public static void injectMediaButtonBroadcastReceiver(
      CallService instance, BroadcastReceiver mediaButtonBroadcastReceiver) {
    instance.mediaButtonBroadcastReceiver = mediaButtonBroadcastReceiver;
  }
}
