/*
 * Runs a global user search for a query string through BaseUseCase, which receives the IO and
 * main-thread schedulers.
 */
package com.cysavik.asynctask

import com.cysavik.api.ApiService
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.database2.User
import io.reactivex.Flowable
import io.reactivex.Scheduler

class GlobalSearchTask(private val api: ApiService, schedulerIo: Scheduler?, mainThread: Scheduler?) : BaseUseCase<List<User>, String>(schedulerIo, mainThread) {
    override fun buildObservable(parameter: String): Flowable<List<User>> {
        // The API returns a Single, so this Flowable emits one list and completes.
        return api.globalSearchAsync(parameter)
                .toFlowable()
    }

}
