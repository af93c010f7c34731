/*
 * Provides the StickerPackLoader with a CommonPool-backed scheduler, the main-thread scheduler and
 * two cache objects.
 */
package com.cysavik.di;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.util.ids.StickerPackCache;
import com.pribelio.effects.StickerPackLoader;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Named;

@Module
public abstract class StickerModule {

    @Provides
    public static StickerPackLoader provideStickerPackLoader(@Named("CommonPool") NamedThreadPoolExecutor executor) {
        // The cache callbacks and the cache manager come from static accessors rather than the
        // graph, so injection cannot replace them.
        return new StickerPackLoader(Schedulers.from(executor), AndroidSchedulers.mainThread(), CacheDatabase.getCallbacks(), StickerPackCache.CacheManager.getInstance());
    }
}
