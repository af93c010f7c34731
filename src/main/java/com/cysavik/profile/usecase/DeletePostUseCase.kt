/*
 * Deletes a wall post on the server and reports the outcome as one Boolean. WallPostDeleter runs
 * with the repository and post id only after the mapping succeeds.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.WallPost
import com.cysavik.profile.data.InvokeFunctionCallable
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.Scheduler

class DeletePostUseCase(
    private val wallPostRepository: WallRepository,
    subscribeScheduler: Scheduler?,
    observeScheduler: Scheduler?
) : BaseUseCase<Boolean, WallPost>(subscribeScheduler, observeScheduler) {

    override fun buildObservable(post: WallPost?): Flowable<Boolean> {
        val postId = post!!.id

        // The deleteWallPost call is evaluated here, while the chain is built. The callable runs
        // the wrapped function on subscription, and doOnSuccess passes the Boolean on unchanged.
        val rez = Single.fromCallable(InvokeFunctionCallable(WallRepository.DeleteWallPostFunction(
                wallPostRepository.wallApiService.deleteWallPost(ApiService.getAuthHeader(), postId))))
            .map(WallRepository.SuccessMapperAlt)
            .doOnSuccess(WallRepository.WallPostDeleter(wallPostRepository, postId))
            .toFlowable()

        return rez
    }
}
