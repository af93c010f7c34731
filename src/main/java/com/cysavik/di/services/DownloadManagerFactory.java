/*
 * Supplies ThinDownloadManager by calling the static DownloadModule.provideDownloadManager on each
 * get. Because it holds no state, create returns one shared instance.
 */
package com.cysavik.di.services;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DownloadManagerFactory implements Factory<com.thin.downloadmanager.ThinDownloadManager> {
  private static final DownloadManagerFactory INSTANCE = new DownloadManagerFactory();

  public static DownloadManagerFactory create() {
    return INSTANCE;
  }

  @Override
  public final com.thin.downloadmanager.ThinDownloadManager get() {
    return Preconditions.checkNotNull(DownloadModule.provideDownloadManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
