/*
 * Changes the disturb setting for one chatter by handing the request's chatter and value to the
 * chat repository. The asynchronous repository result is converted to a Flowable for the base use
 * case, which is given the subscribe and observe schedulers.
 */
package com.cysavik.domain_layer.chatter.interactor;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.domain_layer.chatter.Chatter;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import javax.inject.Inject;

public final class ChatterPositionInteractor extends BaseUseCase {
    private static final String TAG = ChatRepository.class.getSimpleName();

    private ChatRepository chatRepository;

    @Override
    protected final Flowable buildObservable(Object param) {
        // Any input that is not a ChatterPositionRequest fails with a ClassCastException.
        final ChatterPositionRequest request = (ChatterPositionRequest) param;
        return chatRepository.setDisturbAsync(request.chatter, request.disturb).toFlowable();
    }

    @Inject
    public ChatterPositionInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, ChatRepository chatRepository) {
        super(subscribeScheduler, observeScheduler);
        this.chatRepository = chatRepository;
    }

    public static final class ChatterPositionRequest {
        Chatter chatter;
        /**
         * Passed to the repository unchanged; no range check is made here.
         */
        long disturb;

        public ChatterPositionRequest(Chatter chatter, long disturb) {
            this.chatter = chatter;
            this.disturb = disturb;
        }
    }
}
