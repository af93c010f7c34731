/*
 * Supplies a TutorHandler by reading a DownloadClient from its provider and passing it to
 * AppModule.provideTutorHandler, which returns TutorHandler.getInstance for that client.
 */
package com.cysavik.di;

import com.cysavik.service.download.DownloadClient;
import com.cysavik.util.tutor.TutorHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TutorHandlerFactory implements Factory<TutorHandler> {
  private final AppModule module;

  private final Provider<DownloadClient> downloadClientProvider;

  private TutorHandlerFactory(AppModule module, Provider<DownloadClient> downloadClientProvider) {
    this.module = module;
    this.downloadClientProvider = downloadClientProvider;
  }

  @Override
  public TutorHandler get() {
    // The download client is resolved on each get() before the module call, and a null handler
    // throws a NullPointerException.
    return Preconditions.checkNotNull(
        module.provideTutorHandler(downloadClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static TutorHandlerFactory create(
      AppModule module, Provider<DownloadClient> downloadClientProvider) {
    return new TutorHandlerFactory(module, downloadClientProvider);
  }
}
