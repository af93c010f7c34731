/*
 * Changes the user's gender through the profile API and caches it. The User the server returns
 * goes first to SaveUserConsumer3. GenderCacheMapper then saves its gender in TinyDbWrap
 * preferences and passes the same object on.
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
 * Изменяет пол
 */
class ChangeGenderAction(
    private val selfProfileRepository: SelfProfileRepository,
    subscribeOn: Scheduler?,
    observeOn: Scheduler?) : BaseUseCase<User, String?>(subscribeOn, observeOn) {
    private val tag: String = ChangeGenderAction::class.java.simpleName

    class GenderCacheMapper private constructor(): Function<User, User> {
        companion object {
            val instance: GenderCacheMapper = GenderCacheMapper()
        }
        /**
         * Holds no state and returns its input untouched, which is why a single shared instance
         * serves every call.
         */
        override fun apply(t: User): User? {
            val pref = TinyDbWrap.getInstance()
            pref.saveGender(t.gender)
            return t
        }
    }

    /**
     * A null gender is handed to the API as is; this method does not check it.
     */
    override fun buildObservable(gender: String?): Flowable<User> {
        return selfProfileRepository.mApi.changeGenderAsync(gender)
                .toFlowable()
                .doOnNext(SelfProfileRepository.SaveUserConsumer3(selfProfileRepository))
                .map(GenderCacheMapper.instance)
    }
}
