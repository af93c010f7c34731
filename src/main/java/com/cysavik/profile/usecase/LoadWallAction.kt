/*
 * Loads a user's wall as WallPage values, from the cache first and the server second. The current
 * user's wall comes from wallCacheSource.wallPosts and the self-wall endpoint. Any other user's
 * wall comes from getCachedWallPosts and the per-user endpoint, with its own mapper, error
 * reporter, filter and cache writer. In both branches the remote stream is materialized, so a
 * failure passes through the error reporter on the main thread. It is then dematerialized, written
 * to the cache and debounced.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.api.UiCallback
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.WallPost
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.data.WallPostRepository
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.plugins.RxJavaPlugins
import org.reactivestreams.Publisher
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class LoadWallAction(
        private val wallPostRepository: WallRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?):
        BaseUseCase<LoadWallAction.WallPage, LoadWallAction.WallParams>(subscribeOn, observeOn) {
    private val tag = LoadWallAction::class.java.simpleName

    /**
     * One page of posts, plus whether more posts can be loaded.
     */
    class WallPage(val posts: List<WallPost>, val hasMore: Boolean)

    class WallParams {
        val userId: Long
        /**
         * Null when the one-argument constructor is used. Otherwise it is weak, so the UI callback
         * can be collected while a request is still running.
         */
        var errorCallback: WeakReference<UiCallback>?

        constructor(userId: Long) {
            this.userId = userId
            this.errorCallback = null
        }

        constructor(userId: Long, apiErrorCallback: UiCallback) {
            this.userId = userId
            this.errorCallback = WeakReference<UiCallback>(apiErrorCallback)
        }

    }

    override fun buildObservable(params: WallParams): Flowable<WallPage> {
        // Selects both the cache branch and the remote branch, based on who is logged in when the
        // Flowable is built.
        val isCurrentUser = CurrentUser.getCurrentUserId() == params.userId

        val uid = params.userId
        val callback = params.errorCallback

        val cacheSource: Publisher<WallPage>
        if (isCurrentUser)
            cacheSource = wallPostRepository.wallCacheSource
                    .wallPosts
                    .map(WallRepository.ListToResult)
                    .toFlowable()
        else {
            // getCachedWallPosts(uid) is called now, and its result serves as the Callable. If
            // that Callable returns null, the Maybe completes empty and this cache source emits
            // nothing.
            val cachedPosts = Maybe.fromCallable(
                    wallPostRepository.wallCacheSource.getCachedWallPosts(uid))
            // The cast is unchecked: generic types are erased, so a mismatch shows up only when
            // the mapper runs.
            @Suppress("UNCHECKED_CAST")
            val mapper = WallRepository.ListToResultEmpty as io.reactivex.functions.Function<List<WallPost>?, WallPage>
            ObjectHelper.requireNonNull(mapper, "mapper is null")
            // maps the cached posts to a result inline
            cacheSource = RxJavaPlugins.onAssembly(
                    io.reactivex.internal.operators.maybe.MaybeMap(cachedPosts, mapper))
                    .toFlowable()
        }

        val remoteSource: Publisher<WallPage>
        // For the self wall, each page goes to WallPostsReplacer. Other users' walls use
        // WallPostCacheUpdater instead.
        if (isCurrentUser)
            remoteSource = wallPostRepository.wallApiService
                    .getSelfWall(ApiService.getAuthHeader())
                    .map(WallRepository.ListWrapperToResult)
                    .toFlowable()
                    .materialize()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(WallRepository.ErrorReporterRetry(wallPostRepository,
                            callback))
                    .filter(WallRepository.NoErrorFilterAlt)
                    .dematerialize<WallPage>()
                    .doOnNext(WallRepository.WallPostsReplacer(wallPostRepository))
                    .debounce(400, TimeUnit.MILLISECONDS)
        else
            remoteSource = wallPostRepository.wallApiService
                    .getUserWall(ApiService.getAuthHeader(), uid)
                    .map(WallRepository.ListWrapperToResultAlt)
                    .toFlowable()
                    .materialize()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(WallRepository.ErrorReporterRetryAlt(wallPostRepository,
                            callback))
                    .filter(WallRepository.NoErrorFilterB)
                    .dematerialize<WallPage>()
                    .doOnNext(WallRepository.WallPostCacheUpdater(wallPostRepository))
                    .debounce(400, TimeUnit.MILLISECONDS)

        // The remote source is subscribed only after the cache source completes, so a cached page,
        // if there is one, always comes first.
        return Flowable.concatArray(cacheSource, remoteSource)
    }
}
