package com.cysavik.asynctask.chat;

import com.cysavik.api.ApiService;

import io.reactivex.Scheduler;

/**
 * Loads one user from the server by id (a Long parameter), as IdLookupInteractor does.
 */
public final class UserInteractor extends IdLookupInteractor {

    public UserInteractor(Scheduler subscribeScheduler, Scheduler observingScheduler, ApiService api) {
        super(subscribeScheduler, observingScheduler, api);
    }
}
