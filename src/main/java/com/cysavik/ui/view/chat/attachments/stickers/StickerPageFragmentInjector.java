/*
 * A Dagger members injector for StickerPageFragment: it sets stickerDownloader from a provider,
 * and its static method sets a given DownloadClient on an instance directly.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StickerPageFragmentInjector implements MembersInjector<StickerPageFragment> {
  private Provider<DownloadClient> downloaderProvider;

  public StickerPageFragmentInjector(Provider<DownloadClient> downloaderProvider) {
    this.downloaderProvider = downloaderProvider;
  }

  @Override
  public final void injectMembers(StickerPageFragment instance) {
    // Fetches a fresh value from the provider on each injection.
    instance.stickerDownloader = downloaderProvider.get();
  }

  public static void injectStickerDownloader(
      StickerPageFragment instance, DownloadClient stickerDownloader) {
    instance.stickerDownloader = stickerDownloader;
  }
}
