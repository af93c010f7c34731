/*
 * Dagger members injector for StoreActivity. injectMembers assigns mFragmentInjector from its
 * provider and the download client through a static helper that writes the activity's
 * downloadManager field. Both values come from their providers on every call, so instances are
 * shared only if the providers are scoped.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class StoreActivityInjector implements MembersInjector<StoreActivity> {
    private Provider<DownloadClient> downloadServiceProvider;
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

    public StoreActivityInjector(Provider<DownloadClient> downloadServiceProvider,
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider) {
        this.downloadServiceProvider = downloadServiceProvider;
        this.fragmentInjectorProvider = fragmentInjectorProvider;
    }

    @Override public final void injectMembers(StoreActivity instance) {
        instance.mFragmentInjector = fragmentInjectorProvider.get();
        injectDownloadService(instance, downloadServiceProvider.get());
    }

    public static void injectDownloadService(StoreActivity activity, DownloadClient downloadService) {
        activity.downloadManager = downloadService;
    }
}
