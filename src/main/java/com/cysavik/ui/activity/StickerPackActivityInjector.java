/*
 * Dagger members injector for StickerPackActivity. injectMembers fills three fields from their
 * providers: the fragment injector, the sticker pack presenter, and the download client. The last
 * two are written through public static helpers that callers may also use to set a single field.
 * Each injectMembers call takes fresh values from the providers, so any sharing between activities
 * depends on the provider's scope.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.view.sticker2.StickerPackPresenter;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class StickerPackActivityInjector implements MembersInjector<StickerPackActivity> {
    private Provider<StickerPackPresenter> presenterProvider;
    private Provider<DownloadClient> downloadServiceProvider;
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

    public StickerPackActivityInjector(Provider<StickerPackPresenter> presenterProvider,
            Provider<DownloadClient> downloadServiceProvider,
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider) {
        this.presenterProvider = presenterProvider;
        this.downloadServiceProvider = downloadServiceProvider;
        this.fragmentInjectorProvider = fragmentInjectorProvider;
    }

    /**
     * Must run before the activity reads any of these fields, because nothing else here assigns
     * them.
     */
    @Override public final void injectMembers(StickerPackActivity instance) {
        instance.mFragmentInjector = fragmentInjectorProvider.get();
        injectPresenter(instance, presenterProvider.get());
        injectDownloadService(instance, downloadServiceProvider.get());
    }

    public static void injectPresenter(StickerPackActivity activity, StickerPackPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectDownloadService(StickerPackActivity activity, DownloadClient downloadService) {
        activity.downloadManager = downloadService;
    }
}
