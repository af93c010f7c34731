/*
 * Dagger members injector for DownloadService that writes the manager and the three executors into
 * the service's package-private fields. The four-argument constructor stores a provider for each.
 * injectMembers then takes one instance from each provider for the given service, and the static
 * methods each set one field directly.
 */
package com.cysavik.service.download;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.thin.downloadmanager.ThinDownloadManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadServiceMembersInjector implements MembersInjector<DownloadService> {
    private Provider<ThinDownloadManager> downloadManagerProvider;

    private Provider<NamedThreadPoolExecutor> mainSchedulerProvider;

    private Provider<NamedThreadPoolExecutor> callbacksSchedulerProvider;

    private Provider<NamedThreadPoolExecutor> progressSchedulerProvider;

    /**
     * Leaves every provider null; only the four-argument constructor sets them for injectMembers.
     */
    public DownloadServiceMembersInjector() {
    }

    public DownloadServiceMembersInjector(
            Provider<ThinDownloadManager> downloadManagerProvider,
            Provider<NamedThreadPoolExecutor> mainSchedulerProvider,
            Provider<NamedThreadPoolExecutor> callbacksSchedulerProvider,
            Provider<NamedThreadPoolExecutor> progressSchedulerProvider) {
        this.downloadManagerProvider = downloadManagerProvider;
        this.mainSchedulerProvider = mainSchedulerProvider;
        this.callbacksSchedulerProvider = callbacksSchedulerProvider;
        this.progressSchedulerProvider = progressSchedulerProvider;
    }

    @Override
    public void injectMembers(DownloadService instance) {
        // Each call to injectMembers gets a value from every provider, in this order.
        instance.downloadManager = downloadManagerProvider.get();
        instance.mainScheduler = mainSchedulerProvider.get();
        instance.callbacksScheduler = callbacksSchedulerProvider.get();
        instance.progressScheduler = progressSchedulerProvider.get();
    }

    public static void injectDownloadManager(DownloadService instance, ThinDownloadManager downloadManager) {
        instance.downloadManager = downloadManager;
    }

    public static void injectMainScheduler(DownloadService instance, NamedThreadPoolExecutor scheduler) {
        instance.mainScheduler = scheduler;
    }

    public static void injectCallbacksScheduler(DownloadService instance, NamedThreadPoolExecutor scheduler) {
        instance.callbacksScheduler = scheduler;
    }

    public static void injectProgressScheduler(DownloadService instance, NamedThreadPoolExecutor scheduler) {
        instance.progressScheduler = scheduler;
    }
}
