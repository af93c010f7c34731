/*
 * Use case that fetches one user's details by numeric id through the followed-user repository's
 * server call. The base class takes both schedulers, and Param carries the id that buildObservable
 * forwards.
 */
package com.cysavik.domain_layer.chatter.suggest

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.data_layer.repositories.FollowedUserRepository
import com.cysavik.database2.User
import io.reactivex.Flowable
import io.reactivex.Scheduler

class UserFetcher(subscribeScheduler: Scheduler, observeScheduler: Scheduler, private var userRepository: FollowedUserRepository) :
    BaseUseCase<User, UserFetcher.Param>(subscribeScheduler, observeScheduler) {

    private val TAG = UserFetcher::class.java.simpleName

    /**
     * Unlike SelfUserLoader, results are not routed through UserPrefsMapper, so preferences stay
     * untouched.
     */
    override fun buildObservable(parameter: Param): Flowable<User> {
        return userRepository.getUserFromServer(parameter.id)
    }

    /**
     * params for getting user details
     *
     * @field id user id
     */
    data class Param(val id: Long)
}
