package com.cysavik.domain_layer.chatter.user;

import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase;

import io.reactivex.Scheduler;

import javax.inject.Inject;

/**
 * The users' sync of the chat list's refresh: the update sync (UpdatesUseCase) under the name the
 * chat list presenter uses. Takes no parameter.
 */
public class SyncUsersInteractor extends UpdatesUseCase {

    @Inject
    public SyncUsersInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, FollowedUserRepository userRepository) {
        super(subscribeScheduler, observeScheduler, userRepository);
    }
}
