/*
 * Changes the user's birthday through the profile API and stores the result locally. The server
 * returns a User. SaveUserConsumer2 receives it first. BirthdayCacheMapper then writes its
 * birthday to TinyDbWrap preferences and passes the same User downstream.
 */
package com.cysavik.profile.usecase

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.User
import com.cysavik.pref.TinyDbWrap
import com.cysavik.profile.data.SelfProfileRepository
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.functions.Function

/**
 * Изменяет дату рождения
 */
class ChangeBirthdayAction(
    private val selfProfileRepository: SelfProfileRepository,
    subscribeOn: Scheduler?,
    observeOn: Scheduler?) : BaseUseCase<User, Long>(subscribeOn, observeOn) {
    private val tag: String = ChangeBirthdayAction::class.java.simpleName

    override fun buildObservable(birthday: Long): Flowable<User> {
        // The argument is divided by 1000 into a Float before it is sent, so 86400000 goes out as
        // 86400.0.
        return selfProfileRepository.mApi.changeBirthdayAsync(birthday / 1000f)
                .toFlowable()
                .doOnNext(SelfProfileRepository.SaveUserConsumer2(selfProfileRepository))
                .map(BirthdayCacheMapper.instance)
    }

    class BirthdayCacheMapper private constructor() : Function<User, User> {
        companion object {
            val instance: BirthdayCacheMapper = BirthdayCacheMapper()
        }

        /**
         * Returns its input unchanged; the preference write is its only effect, so one shared
         * instance is enough.
         */
        override fun apply(t: User): User? {
            val pref = TinyDbWrap.getInstance()
            pref.saveBirthday(t.birthday)
            return t
        }
    }
}
