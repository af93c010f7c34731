/*
 * Use case that fetches one user from the API; args must be a Long, and api.getUser runs only on
 * subscription, on the schedulers given to BaseUseCase.
 */
package com.cysavik.asynctask.chat;

import com.cysavik.api.ApiService;
import com.cysavik.basemvp.BaseUseCase;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

public class IdLookupInteractor extends BaseUseCase {

    private ApiService api;

    public IdLookupInteractor(Scheduler subscribeScheduler, Scheduler observingScheduler, ApiService api) {
        super(subscribeScheduler, observingScheduler);
        this.api = api;
    }

    @Override
    protected Flowable buildObservable(Object args) {
        Long id = (Long) args;
        return Flowable.fromCallable(() -> api.getUser(id.longValue()));
    }
}
