/*
 * Supplies the receiver bound under the CallsReceiver name from a ReceiverModule. It works either
 * through a factory instance or through the static proxy, which needs no instance.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CallsReceiverFactory implements Factory<BroadcastReceiver> {
  private ReceiverModule module;

  public CallsReceiverFactory(ReceiverModule module) {
    this.module = module;
  }

  @Override
  public BroadcastReceiver get() {
    return Preconditions.checkNotNull(
        module.provideCallsReceiver(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BroadcastReceiver proxyProvideCallsReceiver(ReceiverModule instance) {
    // Applies the same null check as get(), but to a module passed in on each call.
    return Preconditions.checkNotNull(
        instance.provideCallsReceiver(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
