/*
 * Fetches one wall post by id straight from the server, without any caching, as a Flowable with a
 * single item.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.WallPost
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler

class LoadWallPostAction(
        private val wallPostRepository: WallRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?): BaseUseCase<WallPost, Long>(subscribeOn, observeOn) {

    /**
     * A failed request ends the stream with onError; nothing here handles it.
     */
    override fun buildObservable(postId: Long): Flowable<WallPost> {
        return wallPostRepository.wallApiService
                .getWallPost(ApiService.getAuthHeader(), postId)
                .toFlowable()
    }
}
