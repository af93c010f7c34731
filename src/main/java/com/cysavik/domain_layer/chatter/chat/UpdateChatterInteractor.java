package com.cysavik.domain_layer.chatter.chat;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.domain_layer.chatter.Chatter;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import javax.inject.Inject;

/**
 * Turns a chatter's notifications on (no mute) or off (muted with no end).
 */
public class UpdateChatterInteractor extends BaseUseCase<Boolean, UpdateChatterInteractor.Params> {
    private final ChatRepository chatRepository;

    @Inject
    public UpdateChatterInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, ChatRepository chatRepository) {
        super(subscribeScheduler, observeScheduler);
        this.chatRepository = chatRepository;
    }

    @Override
    public Flowable<Boolean> buildObservable(Params params) {
        long disturbTo = params.enabled ? -1L : Long.MAX_VALUE;
        return chatRepository.setDisturbAsync(params.chatter, disturbTo).toFlowable();
    }

    public static final class Params {
        final Chatter chatter;
        final boolean enabled;

        public Params(Chatter chatter, boolean enabled) {
            this.chatter = chatter;
            this.enabled = enabled;
        }
    }
}
