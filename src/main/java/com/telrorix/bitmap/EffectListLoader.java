/*
 * Turns the editor configuration's effect source into a use case. Each subscription asks the
 * repository for its effects and emits that result once, cast to a raw List, on the schedulers
 * given to the base use case.
 */
package com.telrorix.bitmap;

import com.telrorix.engine.EditorConfig;
import com.cysavik.basemvp.BaseUseCase;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.List;

public final class EffectListLoader extends BaseUseCase {
    private EditorConfig repository;

    public EffectListLoader(EditorConfig repository,
                            Scheduler subscribeThread,
                            Scheduler observeThread) {
        super(subscribeThread, observeThread);
        this.repository = repository;
    }

    @Override
    protected Flowable buildObservable(Object param) {
        return repository.getEffects()
                .map(list -> (List) list)
                .toFlowable();
    }
}
