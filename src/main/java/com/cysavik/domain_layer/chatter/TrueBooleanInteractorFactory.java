/*
 * Stateless Dagger factory kept as one shared instance; each get asks ChatterDomainModule for a
 * new TrueBooleanInteractor and rejects a null result with Dagger's standard message.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.domain_layer.TrueBooleanInteractor;

public final class TrueBooleanInteractorFactory implements dagger.internal.Factory {
    private static final TrueBooleanInteractorFactory INSTANCE = new TrueBooleanInteractorFactory();

    public static TrueBooleanInteractorFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return (TrueBooleanInteractor) dagger.internal.Preconditions.checkNotNull(ChatterDomainModule.provideTrueBooleanInteractor(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
