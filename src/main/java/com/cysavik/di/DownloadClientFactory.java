/*
 * Builds a DownloadClient for each get() by reading a Context from its provider and passing it to
 * AppModule.provideDownloadClient.
 */
package com.cysavik.di;

import android.content.Context;

import com.cysavik.service.download.DownloadClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DownloadClientFactory implements Factory<DownloadClient> {
  private final AppModule module;

  /**
   * Read at get() time rather than in the constructor.
   */
  private final Provider<Context> contextProvider;

  private DownloadClientFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DownloadClient get() {
    // Nothing is cached here: each call reads the Context again and constructs another client.
    return Preconditions.checkNotNull(
        module.provideDownloadClient(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DownloadClientFactory create(AppModule module, Provider<Context> contextProvider) {
    return new DownloadClientFactory(module, contextProvider);
  }
}
