package com.cysavik.domain_layer.chatter.chat;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.domain_layer.chatter.Chatter;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import javax.inject.Inject;

/**
 * Mutes a chatter until the given time (milliseconds; -1 clears the mute).
 */
public class UpdateChatterTimeInteractor extends BaseUseCase<Boolean, UpdateChatterTimeInteractor.Params> {
    private final ChatRepository chatRepository;

    @Inject
    public UpdateChatterTimeInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, ChatRepository chatRepository) {
        super(subscribeScheduler, observeScheduler);
        this.chatRepository = chatRepository;
    }

    @Override
    public Flowable<Boolean> buildObservable(Params params) {
        return chatRepository.setDisturbAsync(params.chatter, params.time).toFlowable();
    }

    public static final class Params {
        final Chatter chatter;
        final long time;

        public Params(Chatter chatter, long time) {
            this.chatter = chatter;
            this.time = time;
        }
    }
}
