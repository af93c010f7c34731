package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;

import io.reactivex.Scheduler;

import javax.inject.Inject;

/**
 * The chat list's use case for one chatter: removes or leaves its chat (see ChatterOpenInteractor).
 */
public class ChatterInteractor extends ChatterOpenInteractor {

    @Inject
    public ChatterInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler,
            ChatRepository chatRepository) {
        super(subscribeScheduler, observeScheduler, chatRepository);
    }
}
