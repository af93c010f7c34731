/*
 * A Dagger members injector that sets ControlPanel's downloader field from a provider.
 * injectMembers casts its argument, so it accepts only ControlPanel instances.
 */
package com.telrorix.presentation.main.control;

import com.cysavik.service.download.DownloadClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ControlPanelInjector implements MembersInjector {
    private Provider<DownloadClient> downloaderProvider;

    public ControlPanelInjector(Provider<DownloadClient> downloaderProvider) {
        this.downloaderProvider = downloaderProvider;
    }

    @Override
    public final void injectMembers(Object instance) {
        injectDownloader((ControlPanel) instance, downloaderProvider.get());
    }

    public static void injectDownloader(ControlPanel instance, DownloadClient downloader) {
        instance.downloader = downloader;
    }
}
