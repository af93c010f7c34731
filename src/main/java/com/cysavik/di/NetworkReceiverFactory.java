/*
 * Supplies the NetworkReceiver-named BroadcastReceiver from ReceiverModule. get() uses the module
 * held since construction, while the static proxy uses the one it is given.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkReceiverFactory implements Factory<BroadcastReceiver> {
  private ReceiverModule module;

  public NetworkReceiverFactory(ReceiverModule module) {
    this.module = module;
  }

  @Override
  public BroadcastReceiver get() {
    // Each call yields a new NetworkStateReceiver, and a null result throws a NullPointerException
    // with this message.
    return Preconditions.checkNotNull(
        module.provideNetworkReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BroadcastReceiver proxyProvideNetworkReceiver(ReceiverModule instance) {
    return Preconditions.checkNotNull(
        instance.provideNetworkReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
