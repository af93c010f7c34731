/*
 * Changes the user's full name. ChangeFullNameCallable runs only when the Flowable is subscribed.
 * The User it returns is handed to SaveUserConsumer4 before it reaches the subscriber. If the
 * callable throws, the stream ends with onError and the consumer is skipped.
 */
package com.cysavik.profile.usecase

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.User
import com.cysavik.profile.data.SelfProfileRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler

/**
 * Изменяет имя и фамилию
 */
class ChangeNameAction(
    private val selfProfileRepository: SelfProfileRepository,
    subscribeOn: Scheduler?,
    observeOn: Scheduler?): BaseUseCase<User, String?>(subscribeOn, observeOn) {
    private val tag = ChangeNameAction::class.java.simpleName

    override fun buildObservable(name: String?): Flowable<User> {
        return Flowable.fromCallable(SelfProfileRepository.ChangeFullNameCallable(selfProfileRepository, name))
                .doOnNext(SelfProfileRepository.SaveUserConsumer4(selfProfileRepository))
    }
}
