/*
 * Supplies the executor bound as DownloadServiceCallbacks by calling
 * DownloadModule.provideCallbacksExecutor on every get, so each call builds a new pool. One
 * stateless instance is shared.
 */
package com.cysavik.di.services;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CallbacksExecutorFactory implements Factory<NamedThreadPoolExecutor> {
  private static final CallbacksExecutorFactory INSTANCE = new CallbacksExecutorFactory();

  public static CallbacksExecutorFactory create() {
    return INSTANCE;
  }

  @Override
  public final NamedThreadPoolExecutor get() {
    return Preconditions.checkNotNull(DownloadModule.provideCallbacksExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
