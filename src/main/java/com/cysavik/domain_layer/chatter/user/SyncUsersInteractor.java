package com.cysavik.domain_layer.chatter.user;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.data_layer.repositories.Provider;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;

import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import javax.inject.Inject;

/**
 * Fetches every page of the followed users from the server, which stores them and tells the
 * lists. Takes no parameter.
 */
public class SyncUsersInteractor extends BaseUseCase<Map<Long, User>, Object> {
    private final FollowedUserRepository userRepository;

    @Inject
    public SyncUsersInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, FollowedUserRepository userRepository) {
        super(subscribeScheduler, observeScheduler);
        this.userRepository = userRepository;
    }

    @Override
    public Flowable<Map<Long, User>> buildObservable(Object ignored) {
        return userRepository.getFollowedUsers(new ChatterListInteractor.Params(Provider.API_ALL_PAGE, true));
    }
}
