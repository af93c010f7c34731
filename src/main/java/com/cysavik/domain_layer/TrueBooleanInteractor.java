/*
 * A use case whose stream emits the single value true from a callable, evaluated lazily on
 * subscription and run on the two schedulers passed to the base use case; its input is ignored.
 */
package com.cysavik.domain_layer;

import com.cysavik.basemvp.BaseUseCase;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import javax.inject.Inject;

public class TrueBooleanInteractor extends BaseUseCase<Boolean, Object> {
    private static final String TAG = "a";

    @Inject
    public TrueBooleanInteractor(Scheduler backgroundThread, Scheduler mainThread) {
        super(backgroundThread, mainThread);
    }

    @Override
    protected final Flowable<Boolean> buildObservable(Object object) {
        return Flowable.fromCallable(TrueBooleanInteractor::returnTrue);
    }

    private static Boolean returnTrue() throws Exception {
        return true;
    }
}
