/*
 * Dagger members injector for ChatStickersFragment: injectMembers takes one instance from each
 * provider and assigns it to the fragment's download client and child fragment injector fields.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import android.support.v4.app.Fragment;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class StickerFragmentInjector implements MembersInjector<ChatStickersFragment> {
  private Provider<DownloadClient> downloadManagerProvider;

  private Provider<DispatchingAndroidInjector<Fragment>> injectorProvider;

  public StickerFragmentInjector(
      Provider<DownloadClient> downloadManagerProvider,
      Provider<DispatchingAndroidInjector<Fragment>> injectorProvider) {
    this.downloadManagerProvider = downloadManagerProvider;
    this.injectorProvider = injectorProvider;
  }

  @Override
  public void injectMembers(ChatStickersFragment instance) {
    injectDownloadManager(instance, downloadManagerProvider.get());
    setFragmentInjector(instance, injectorProvider.get());
  }

  /**
   * Static so the fields can also be set without a provider; both write package-visible fields
   * directly.
   */
  public static void injectDownloadManager(
      ChatStickersFragment instance, DownloadClient downloadManager) {
    instance.downloadManager = downloadManager;
  }

  public static void setFragmentInjector(
      ChatStickersFragment instance, DispatchingAndroidInjector<Fragment> injector) {
    instance.fragmentInjector = injector;
  }
}
