/*
 * Dagger members injector for MediaPreviewActivity. It writes a DownloadClient from its provider
 * into the activity's downloadService field. injectDownloadManager sets the same field from a
 * value the caller supplies.
 */
package com.cysavik.ui.activity;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaPreviewActivityMembersInjector implements MembersInjector<MediaPreviewActivity> {
  private javax.inject.Provider<DownloadClient> downloadManagerProvider;

  public MediaPreviewActivityMembersInjector(javax.inject.Provider<DownloadClient> downloadManagerProvider) {
    this.downloadManagerProvider = downloadManagerProvider;
  }

  @Override
  public void injectMembers(MediaPreviewActivity instance) {
    instance.downloadService = downloadManagerProvider.get();
  }

  public static void injectDownloadManager(MediaPreviewActivity instance,
      DownloadClient downloadService) {
    instance.downloadService = downloadService;
  }
}
