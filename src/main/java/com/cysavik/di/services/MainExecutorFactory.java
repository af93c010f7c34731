/*
 * Supplies the DownloadServiceMain executor by calling DownloadModule.provideMainExecutor on each
 * get, so every call returns a newly built pool. One stateless instance serves all callers.
 */
package com.cysavik.di.services;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainExecutorFactory implements Factory<NamedThreadPoolExecutor> {
  private static final MainExecutorFactory INSTANCE = new MainExecutorFactory();

  public static MainExecutorFactory create() {
    return INSTANCE;
  }

  @Override
  public final NamedThreadPoolExecutor get() {
    return Preconditions.checkNotNull(DownloadModule.provideMainExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
