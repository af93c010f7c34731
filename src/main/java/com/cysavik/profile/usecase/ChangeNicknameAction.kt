/*
 * Changes the nickname by passing it to ChangeAboutCallable, which runs at subscription time. The
 * User it returns goes to SaveUserConsumer5 before the subscriber sees it. If the callable throws,
 * the stream ends with onError and that consumer is skipped.
 */
package com.cysavik.profile.usecase

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.User
import com.cysavik.profile.data.SelfProfileRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler

/**
 * Изменяет никнейм
 */
class ChangeNicknameAction(
        private val selfProfileRepository: SelfProfileRepository,
        subscribeOn: Scheduler?,
        observeOn: Scheduler?): BaseUseCase<User, String?>(subscribeOn, observeOn) {
    private val tag = ChangeNameAction::class.java.simpleName

    override fun buildObservable(nickname: String?): Flowable<User> {
        return Flowable.fromCallable(SelfProfileRepository.ChangeAboutCallable(selfProfileRepository, nickname))
                .doOnNext(SelfProfileRepository.SaveUserConsumer5(selfProfileRepository))
    }
}
