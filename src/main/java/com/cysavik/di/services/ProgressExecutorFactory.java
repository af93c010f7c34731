/*
 * Supplies the DownloadServiceProgress executor by calling DownloadModule.provideProgressExecutor
 * on each get, so every call builds a new pool. A single stateless instance is shared.
 */
package com.cysavik.di.services;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProgressExecutorFactory implements Factory<NamedThreadPoolExecutor> {
  private static final ProgressExecutorFactory INSTANCE = new ProgressExecutorFactory();

  public static ProgressExecutorFactory create() {
    return INSTANCE;
  }

  @Override
  public final NamedThreadPoolExecutor get() {
    return Preconditions.checkNotNull(DownloadModule.provideProgressExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
