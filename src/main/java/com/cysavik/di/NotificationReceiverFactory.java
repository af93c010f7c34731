/*
 * Supplies the NotificationReceiver-named BroadcastReceiver, built by ReceiverModule, and checks
 * the result for null.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NotificationReceiverFactory implements Factory<BroadcastReceiver> {
  private ReceiverModule module;

  /**
   * The constructor is public and there is no create method. The static proxy below serves callers
   * that hold only the module.
   */
  public NotificationReceiverFactory(ReceiverModule module) {
    this.module = module;
  }

  @Override
  public BroadcastReceiver get() {
    // Returns a new receiver on each call.
    return Preconditions.checkNotNull(
        module.provideNotificationReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BroadcastReceiver proxyProvideNotificationReceiver(ReceiverModule instance) {
    return Preconditions.checkNotNull(
        instance.provideNotificationReceiver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
