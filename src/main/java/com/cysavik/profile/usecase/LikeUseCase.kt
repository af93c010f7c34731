/*
 * Likes or unlikes a post through the wall API, chosen by LikeParams.like, and maps the response
 * to a Boolean. For the current user's own posts it then moves the cached like count by one. The
 * two branches use different success mappers, and each ends in a handler that returns the Boolean
 * it was given.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.cache.CacheDatabase
import com.cysavik.model.chat.CurrentUser
import com.cysavik.profile.data.InvokeFunctionCallable
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.Scheduler

class LikeUseCase(
    private val wallPostRepository: WallRepository,
    subscribeScheduler: Scheduler?,
    observeScheduler: Scheduler?
) : BaseUseCase<Boolean, LikeUseCase.LikeParams>(subscribeScheduler, observeScheduler) {

    class LikeParams(val postId: Long, val like: Boolean, val userId: Long)

    /**
     * The API request expression is evaluated while building, before subscription. A true like
     * flag picks the like endpoint and false picks the delete-like endpoint.
     */
    override fun buildObservable(params: LikeParams): Flowable<Boolean> = if (params.like)
        Single.fromCallable(InvokeFunctionCallable(WallRepository.PostLikeFunction(wallPostRepository.wallApiService.postLike(ApiService.getAuthHeader(), params.postId))))
            .map(WallRepository.ResponseSuccessCheck)
            .map(LikeSuccessHandler(params))
            .toFlowable()
    else
        Single.fromCallable(InvokeFunctionCallable(WallRepository.DeleteLikeFunction(wallPostRepository.wallApiService.deleteLike(ApiService.getAuthHeader(), params.postId))))
                .map(WallRepository.SuccessMapper)
                .map(UnlikeSuccessHandler(params))
                .toFlowable()

    private class LikeSuccessHandler(val params: LikeParams) : Function<Boolean, Boolean> {
        @Throws(Exception::class)
        override fun apply(liked: Boolean): Boolean {
            // The cached post counters are only kept for the current user's posts
            if (params.userId == CurrentUser.getCurrentUserId()) {
                val postInfo = CacheDatabase.getCallbacks().postInfoDao.load(params.postId)

                postInfo?.apply {
                    // A cached count of 3 becomes 4. When load returns null, no row is written.
                    likesCount += 1
                    CacheDatabase.getCallbacks().postInfoDao.insertOrReplace(this)
                }
            }

            return liked
        }
    }

    private class UnlikeSuccessHandler(val params: LikeParams) : Function<Boolean, Boolean> {
        @Throws(Exception::class)
        override fun apply(liked: Boolean): Boolean {
            if (params.userId == CurrentUser.getCurrentUserId()) {
                val postInfo = CacheDatabase.getCallbacks().postInfoDao.load(params.postId)

                postInfo?.apply {
                    // This mirrors the like handler: a cached count of 4 becomes 3, and a missing
                    // cache row means no write.
                    likesCount -= 1
                    CacheDatabase.getCallbacks().postInfoDao.insertOrReplace(postInfo)
                }

            }

            return liked
        }
    }

}
