/*
 * Turns each emission of the repository's followed-user stream for Provider.UPDATES into a single
 * true, so subscribers learn only that the stream emitted, not which users it held.
 * buildObservable ignores its argument and always requests with blacklisted users included.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.data_layer.repositories.Provider;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.Map;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

public class UpdatesUseCase extends BaseUseCase<Boolean, Object> {
    private static final String TAG = "b";
    private final FollowedUserRepository repository;

    @Inject
    public UpdatesUseCase(Scheduler threadExecutor, Scheduler postExecutionThread,
                                    FollowedUserRepository repository) {
        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    /**
     * The map is discarded; only its arrival matters.
     */
    private static Publisher<Boolean> emitTrue(Map<?, ?> map) throws Exception {
        return Flowable.just(Boolean.valueOf(true));
    }

    @Override
    protected final Flowable buildObservable(Object o) {
        return repository.getFollowedUsers(new ChatterListInteractor.Params(Provider.UPDATES, true))
                .flatMap(UpdatesUseCase::emitTrue);

    }
}
