/*
 * Sends a privacy mode and an optional list of chatters to the API, and emits the call's Boolean
 * result as a Flowable.
 */
package com.cysavik.profile.usecase

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.domain_layer.chatter.Chatter
import com.cysavik.profile.presentation.ui.ProfilePrivacySettingsFragment
import io.reactivex.Flowable
import io.reactivex.Scheduler

class UpdatePrivacyUseCase(
    private val api: ApiService,
    subscribeScheduler: Scheduler?,
    observeScheduler: Scheduler?
) : BaseUseCase<Boolean, UpdatePrivacyUseCase.PrivacyParams>(subscribeScheduler, observeScheduler) {
    /**
     * With the primary constructor private, the public two-argument constructor is the only entry
     * point. Chats may be null and is passed through as it is.
     */
    class PrivacyParams private constructor(val mode: ProfilePrivacySettingsFragment.MODE) {
        var chats: List<Chatter>? = null

        constructor(mode: ProfilePrivacySettingsFragment.MODE, chats: List<Chatter>?) : this(mode) {
            this.chats = chats
        }
    }

    override fun buildObservable(parameter: PrivacyParams): Flowable<Boolean> =  api.updatePrivacyAsync(parameter.mode, parameter.chats)
            .toFlowable()

}
