/*
 * Fetches the likes of one post and maps the response with ResultBodyMapper. The result type is
 * Any, so callers must cast it.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler

class LoadPostLikesAction(
        private val wallPostRepository: WallRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?):
        BaseUseCase<Any, Long>(subscribeOn, observeOn) {
    /**
     * The Single becomes a Flowable that emits once and then completes.
     */
    override fun buildObservable(postId: Long): Flowable<Any> {
        return wallPostRepository.wallApiService
                .getLikes(ApiService.getAuthHeader(), postId)
                .map(WallRepository.ResultBodyMapper)
                .toFlowable()
    }
}
