package com.cysavik.domain_layer;

import com.cysavik.basemvp.BaseUseCase;

import io.reactivex.g;
import io.reactivex.z;

import javax.inject.Inject;

public class TrueBooleanInteractor extends BaseUseCase<Boolean, Object> {
    private static final String TAG = "a";

    @Inject
    public TrueBooleanInteractor(z backgroundThread, z mainThread) {
        super(backgroundThread, mainThread);
    }

    @Override
    protected final g buildObservable(Object object) {
        return g.b(TrueBooleanInteractor::returnTrue);
    }

    private static Boolean returnTrue() throws Exception {
        return true;
    }
}
