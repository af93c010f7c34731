/*
 * Loads a post's comments, first from the local cache and then from the server. The local comment
 * table is queried for the post, sorted by CommentSorter and emitted. Only after that completes is
 * the remote request subscribed. Remote results get the post id applied and are saved through
 * CommentSaver. Failures are passed to the UI callback, which is held only weakly.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.api.UiCallback
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.Comment
import com.cysavik.database2.CommentDao
import com.cysavik.profile.data.InvokeFunctionCallable
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class LoadPostCommentsAction(
        private val wallPostRepository: WallRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?):
        BaseUseCase<List<Comment>, LoadPostCommentsAction.CommentsParams>(subscribeOn, observeOn) {

    /**
     * The callback is held weakly so that a pending request does not keep the UI object alive.
     */
    class CommentsParams(
            val postId: Long,
            val onErrorCallback: WeakReference<UiCallback>)

    override fun buildObservable(parameter: CommentsParams):
            Flowable<List<Comment>> {
        val postId = parameter.postId
        val errorCallback = parameter.onErrorCallback

        /**
         * The query is built here but runs only on subscription, inside InvokeFunctionCallable.
         */
        val cachedSource = Single.fromCallable(
                InvokeFunctionCallable(WallRepository.CommentsQueryCallable(
                        CacheDatabase2.getCallbacks()
                                .commentDao
                                .queryBuilder()
                                .where(CommentDao.Properties.PostId.eq(postId))
                                .orderDesc()
                )))
                .map(WallRepository.CommentSorter())
                .toFlowable()

        /**
         * materialize turns an error into an ordinary item. ErrorReporter then sees every
         * notification on the main thread, and NoErrorFilter decides which ones reach
         * dematerialize. debounce emits an item after 400 ms of quiet, or at once when the source
         * completes.
         */
        val remoteSource = wallPostRepository.wallApiService
                .getComments(ApiService.getAuthHeader(), postId)
                .map(WallRepository.CommentPostIdApplier(postId))
                .doOnSuccess(WallRepository.CommentSaver)
                .toFlowable()
                .materialize()
                .observeOn(AndroidSchedulers.mainThread())
                .map(WallRepository.ErrorReporter(wallPostRepository,
                        errorCallback))
                .filter(WallRepository.NoErrorFilter)
                .dematerialize<List<Comment>>()
                .debounce(400, TimeUnit.MILLISECONDS)

        /**
         * concatArray subscribes to the remote source only after the cached source completes, so
         * the cached list always arrives first and a cache error prevents the remote request.
         */
        return Flowable.concatArray<List<Comment>>(cachedSource, remoteSource)
    }
}
