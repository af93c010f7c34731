/*
 * Dagger members injector for StickersPanelFragment. injectMembers takes one instance from each of
 * the three providers and assigns the fragment's fields directly. The static methods set a single
 * field each. Direct assignment works only because those fields are public or package-private and
 * this class is in the same package.
 */
package com.telrorix.presentation.post_proc.stickers;

import android.support.v4.app.Fragment;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class StickersPanelFragment_MembersInjector implements MembersInjector<StickersPanelFragment> {
  private Provider<DispatchingAndroidInjector<Fragment>> dispatchingInjectorProvider;

  private Provider<StickersPanelPresenter> presenterProvider;

  private Provider<DownloadClient> downloadManagerProvider;

  public StickersPanelFragment_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingInjectorProvider,
      Provider<StickersPanelPresenter> presenterProvider,
      Provider<DownloadClient> downloadManagerProvider) {
    this.dispatchingInjectorProvider = dispatchingInjectorProvider;
    this.presenterProvider = presenterProvider;
    this.downloadManagerProvider = downloadManagerProvider;
  }

  /**
   * Called through AndroidSupportInjection.inject in the fragment's onCreate. It calls get on each
   * provider once per injection, so whether instances are shared depends on the providers' scopes.
   */
  @Override
  public void injectMembers(StickersPanelFragment instance) {
    instance.childFragmentInjector = dispatchingInjectorProvider.get();
    instance.presenter = presenterProvider.get();
    instance.downloadManager = downloadManagerProvider.get();
  }

  public static void injectChildFragmentInjector(
      StickersPanelFragment instance,
      DispatchingAndroidInjector<Fragment> childFragmentInjector) {
    instance.childFragmentInjector = childFragmentInjector;
  }

  public static void injectPresenter(
      StickersPanelFragment instance, StickersPanelPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectDownloadManager(
      StickersPanelFragment instance, DownloadClient downloadManager) {
    instance.downloadManager = downloadManager;
  }
}
