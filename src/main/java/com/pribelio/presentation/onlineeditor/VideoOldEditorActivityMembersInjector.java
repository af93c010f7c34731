/*
 * Injects three fields into an OnlineEditorFragment from Dagger providers: the child fragment
 * injector, an ImageEditorPresenter, and a DownloadClient stored as stickerDownloadManager.
 * injectMembers casts the untyped instance and reads each provider once per call, while each
 * static method sets one field from a given value.
 */
package com.pribelio.presentation.onlineeditor;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import com.cysavik.service.download.DownloadClient;
import com.pribelio.presentation.ImageEditorPresenter;

import javax.inject.Provider;

public final class VideoOldEditorActivityMembersInjector
        implements MembersInjector {
  private Provider<DispatchingAndroidInjector<Fragment>> dispatchingInjector;

  private Provider<ImageEditorPresenter> presentationProvider;

  private Provider<DownloadClient> downloadProvider;

  public VideoOldEditorActivityMembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingInjector,
      Provider<ImageEditorPresenter> presentationProvider,
      Provider<DownloadClient> downloadProvider) {
    this.dispatchingInjector = dispatchingInjector;
    this.presentationProvider = presentationProvider;
    this.downloadProvider = downloadProvider;
  }

  @Override public final void injectMembers(Object instance) {
    // An instance that is not an OnlineEditorFragment fails here with ClassCastException, and
    // get() is called on all three providers at every injection.
    OnlineEditorFragment target = (OnlineEditorFragment)instance;
    target.childFragmentInjector =  dispatchingInjector.get();
    target.presenter = presentationProvider.get();
    target.stickerDownloadManager = downloadProvider.get();
  }

  public static void injectDispatchingInjector(OnlineEditorFragment target, DispatchingAndroidInjector<Fragment> childFragmentInjector) {
    target.childFragmentInjector = childFragmentInjector;
  }

  public static void injectPresentation(OnlineEditorFragment target, ImageEditorPresenter presenter) {
    target.presenter = presenter;
  }

  public static void injectDownload(OnlineEditorFragment target, DownloadClient downloadClient) {
    target.stickerDownloadManager = downloadClient;
  }
}
