package com.cysavik.domain_layer.chatter;

import com.cysavik.domain_layer.TrueBooleanInteractor;

public final class TrueBooleanInteractorFactory implements dagger.a.b_2 {
    private static final TrueBooleanInteractorFactory INSTANCE = new TrueBooleanInteractorFactory();

    public static TrueBooleanInteractorFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return (TrueBooleanInteractor) dagger.a.e.a(ChatterDomainModule.provideStoryDomainInteractor(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
