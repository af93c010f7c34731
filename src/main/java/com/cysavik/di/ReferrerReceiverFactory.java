/*
 * Supplies the ReferrerReceiver-named BroadcastReceiver from ReceiverModule, either through get()
 * on the held module or through the static proxy on a given one.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ReferrerReceiverFactory implements Factory<BroadcastReceiver> {
  private ReceiverModule module;

  public ReferrerReceiverFactory(ReceiverModule module) {
    this.module = module;
  }

  @Override
  public BroadcastReceiver get() {
    // A new ReferrerReceiver comes back on each call, and a null result would fail with this
    // message.
    return Preconditions.checkNotNull(
        module.provideReferrerReceiver(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BroadcastReceiver proxyProvideReferrerReceiver(ReceiverModule instance) {
    return Preconditions.checkNotNull(
        instance.provideReferrerReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
