/*
 * Loads wall posts for a list of ids. ListCallable wraps the ids at subscription. PostIdsFilter,
 * given the repository, maps them to the Publisher whose items the subscriber receives as Any.
 */
package com.cysavik.profile.usecase

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.profile.data.WallRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler

class WallPostsByIdsAction(
        private val wallPostRepository: WallRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?):
        BaseUseCase<Any, List<Long>>(subscribeOn, observeOn) {
    override fun buildObservable(ids: List<Long>):
            Flowable<Any> {
        // flatMap merges the inner Publisher's items, so their order follows that Publisher.
        return Flowable.fromCallable(WallRepository.ListCallable(ids))
                .flatMap(WallRepository.PostIdsFilter(wallPostRepository))
    }
}
