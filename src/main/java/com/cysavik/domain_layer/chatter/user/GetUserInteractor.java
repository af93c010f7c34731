package com.cysavik.domain_layer.chatter.user;

import com.cysavik.api.ApiService;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.User;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import javax.inject.Inject;

/**
 * Gives the user with the id: the stored one, or else the one the server returns.
 */
public class GetUserInteractor extends BaseUseCase<User, GetUserInteractor.Params> {
    private final ApiService api;

    @Inject
    public GetUserInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, ApiService api) {
        super(subscribeScheduler, observeScheduler);
        this.api = api;
    }

    @Override
    public Flowable<User> buildObservable(Params params) {
        return Flowable.fromCallable(() -> {
            User user = CacheDatabase2.getCallbacks().getUserDao().load(params.userId);
            return user != null ? user : api.getUser(params.userId);
        });
    }

    public static final class Params {
        final long userId;

        public Params(long userId) {
            this.userId = userId;
        }
    }
}
