package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;

import io.reactivex.Scheduler;
import io.reactivex.subjects.Subject;

/**
 * The chatter list updates use case: the list built by ChatterFilterInteractor from followed-user
 * and chat updates, narrowed by the shared filter subject.
 */
public class ChatterListUpdatesInteractor extends ChatterFilterInteractor {

    public ChatterListUpdatesInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler,
            ChatRepository chatRepository, FollowedUserRepository userRepository,
            Subject<String> filterSubject) {
        super(subscribeScheduler, observeScheduler, chatRepository, userRepository, filterSubject);
    }
}
