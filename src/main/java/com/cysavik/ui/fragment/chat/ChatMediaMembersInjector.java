/*
 * Dagger members injector for ChatMediaFragment. injectMembers takes a DownloadClient from the
 * provider and writes it into the fragment's package-visible downloadManager field, which this
 * class can reach because it shares the package.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatMediaMembersInjector implements MembersInjector<ChatMediaFragment> {
  private Provider<DownloadClient> downloadManagerProvider;

  public ChatMediaMembersInjector(Provider<DownloadClient> downloadManagerProvider) {
    this.downloadManagerProvider = downloadManagerProvider;
  }

  @Override
  public final void injectMembers(ChatMediaFragment instance) {
    injectDownloadManager(instance, downloadManagerProvider.get());
  }

  public static void injectDownloadManager(ChatMediaFragment instance,
      DownloadClient downloadManager) {
    instance.downloadManager = downloadManager;
  }
}
