/*
 * Use case that emits the signed-in user from the followed-user repository. Each emitted User
 * passes through UserPrefsMapper, which stores birthday and gender in preferences before handing
 * the object on.
 */
package com.cysavik.domain_layer.chatter.suggest

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.data_layer.repositories.FollowedUserRepository
import com.cysavik.database2.User
import io.reactivex.Flowable
import io.reactivex.Scheduler

class SelfUserLoader(private var userRepository: FollowedUserRepository,
                     subscribeScheduler: Scheduler, observeScheduler: Scheduler) :
    BaseUseCase<User, Any?>(subscribeScheduler, observeScheduler) {

    private val TAG = SelfUserLoader::class.java.simpleName

    /**
     * The parameter is ignored, so callers may pass null.
     */
    override fun buildObservable(parameter: Any?): Flowable<User> {
        return userRepository.userSelf.map(UserPrefsMapper)
    }

}
