/*
 * Supplies the receiver bound under the MediaButtonBroadcastReceiver name. get() uses the held
 * ReceiverModule, while the static proxy uses a module passed in.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaButtonReceiverFactory implements Factory<BroadcastReceiver> {
  private final ReceiverModule module;

  public MediaButtonReceiverFactory(ReceiverModule module) {
    this.module = module;
  }

  @Override
  public BroadcastReceiver get() {
    // ReceiverModule constructs a new receiver on each call, so no two calls return the same
    // object.
    return Preconditions.checkNotNull(
        module.provideMediaButtonReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BroadcastReceiver proxyProvideMediaButtonReceiver(ReceiverModule instance) {
    return Preconditions.checkNotNull(
        instance.provideMediaButtonReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
