/*
 * Dagger module for the download service that binds a ThinDownloadManager and three executors,
 * each told apart by its @Named qualifier. No binding is scoped, so each injection builds a new
 * manager or a new pool. The three executors differ only in name and thread factory. Each thread
 * name starts with the same string as its pool's qualifier, which makes a thread easy to trace
 * back to its pool.
 */
package com.cysavik.di.services;

import android.os.Build;

import com.cysavik.app.executor.NamedThreadPoolExecutor;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

@Module
public final class DownloadModule {

    @Provides
    public static com.thin.downloadmanager.ThinDownloadManager provideDownloadManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The processor count is queried but not used.
            Runtime.getRuntime().availableProcessors();
        }
        return new com.thin.downloadmanager.ThinDownloadManager();
    }

    /**
     * Injection sites must use this exact qualifier string to get this pool instead of the other
     * two.
     */
    @Provides
    @Named("DownloadServiceMain")
    public static NamedThreadPoolExecutor provideMainExecutor(){
        // Holds at most 256 waiting tasks; the 257th waiting task does not fit in the queue.
        final BlockingQueue< Runnable > queue = new LinkedBlockingQueue<>(256);
        return new NamedThreadPoolExecutor("DownloadServiceMain", 1, 1, 10, TimeUnit.SECONDS, queue, DownloadModule::newMainThread);
    }

    private static Thread newMainThread(final Runnable r) {
        // The name is the prefix plus the task's toString, for example DownloadServiceMain
        // followed by className@hexHash when the Runnable does not override toString.
        return new Thread(r, "DownloadServiceMain" + r.toString());
    }


    @Provides
    @Named("DownloadServiceCallbacks")
    public static NamedThreadPoolExecutor provideCallbacksExecutor() {
        // Same 256-task queue bound as the main executor.
        final BlockingQueue< Runnable > queue = new LinkedBlockingQueue<>(256);
        return new NamedThreadPoolExecutor("DownloadServiceCallbacks", 1, 1, 10, TimeUnit.SECONDS, queue, DownloadModule::newCallbacksThread);
    }

    private static Thread newCallbacksThread(final Runnable runnable){
        // Same naming scheme as the main pool, with the DownloadServiceCallbacks prefix.
        return new Thread(runnable, "DownloadServiceCallbacks" + runnable.toString());
    }


    @Provides
    @Named("DownloadServiceProgress")
    public static NamedThreadPoolExecutor provideProgressExecutor(){
        // Same 256-task queue bound as the other two executors.
        final BlockingQueue< Runnable > queue = new LinkedBlockingQueue<>(256);
        return new NamedThreadPoolExecutor("DownloadServiceProgress", 1, 1, 10, TimeUnit.SECONDS, queue, DownloadModule::newProgressThread);
    }

    private static Thread newProgressThread(final Runnable r) {
        return new Thread(r, "DownloadServiceProgress" + r.toString());
    }
}
