/*
 * Builds ExoPlayer data sources that serve media through a disk cache: each source reads cached
 * spans from the shared SimpleCache through a FileDataSource and fetches the rest from upstream,
 * writing it back through a CacheDataSink. The upstream side is set up once per factory in init.
 * The cache and the bandwidth meter live in the companion and are shared by every factory.
 */
package com.alsavio

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.cysavik.api.storage.MediaStorage
import com.cysavik.cnsn.R
import java.io.File

class CacheDataSourceFactory(context: Context) : DataSource.Factory {

    private val maxCacheSize: Long = 100 * 1024 * 1024 // 100 MB

    private val dataSourceFactory: DefaultDataSourceFactory

    init {
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))

        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent, transferListener)

        // DefaultDataSourceFactory sends http(s) URIs to the HTTP factory and handles local
        // schemes such as file or content itself.
        dataSourceFactory = DefaultDataSourceFactory(context, transferListener, httpDataSourceFactory)
    }

    override fun createDataSource(): DataSource {
        val upstreamFactory = dataSourceFactory.createDataSource()
        val source = FileDataSource()
        // This limit caps a single cache file, so a longer stream is split across several files;
        // the total size on disk is bounded by the evictor instead.
        val sink = CacheDataSink(cache, maxCacheSize)

        return CacheDataSource(
                cache,
                upstreamFactory,
                source,
                sink,
                0,
                null
        )
    }

    companion object {
        /**
         * The evictor removes least recently used entries beyond 100 MB, and only one SimpleCache
         * may use a folder, so this instance stays shared.
         */
        @JvmStatic
        val cache: SimpleCache = SimpleCache(File(MediaStorage.CHAT_DIR), LeastRecentlyUsedCacheEvictor(100L * 1024 * 1024) as CacheEvictor)

        private val transferListener = DefaultBandwidthMeter()
    }
}
