/*
 * Supplies a VoiceMessagePlayer by resolving a DownloadClient from its provider and passing it to
 * AppModule.provideVoiceMessagePlayer, which returns VoiceMessagePlayer.getInstance for that
 * client.
 */
package com.cysavik.di;

import com.cysavik.service.download.DownloadClient;
import com.cysavik.util.chat.VoiceMessagePlayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VoiceMessagePlayerFactory implements Factory<VoiceMessagePlayer> {
  private final AppModule module;

  /**
   * Kept as a provider so the client is fetched only when a player is requested.
   */
  private final Provider<DownloadClient> downloadClientProvider;

  private VoiceMessagePlayerFactory(
      AppModule module, Provider<DownloadClient> downloadClientProvider) {
    this.module = module;
    this.downloadClientProvider = downloadClientProvider;
  }

  @Override
  public VoiceMessagePlayer get() {
    // The client is read again on each call before the module runs, and a null player fails with
    // the message below.
    return Preconditions.checkNotNull(
        module.provideVoiceMessagePlayer(downloadClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VoiceMessagePlayerFactory create(
      AppModule module, Provider<DownloadClient> downloadClientProvider) {
    return new VoiceMessagePlayerFactory(module, downloadClientProvider);
  }
}
