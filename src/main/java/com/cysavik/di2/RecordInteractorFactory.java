/*
 * Returns, for Dagger, the result of RecordModule.provideRecordInteractor on every get, throwing
 * NullPointerException if that result is null. The factory is stateless and is shared through one
 * static instance.
 */
package com.cysavik.di2;

import com.telrorix.presentation.post_proc.RecordInteractor;

public final class RecordInteractorFactory implements dagger.internal.Factory<RecordInteractor> {
    private static final RecordInteractorFactory instance = new RecordInteractorFactory();

    @Override public RecordInteractor get() {
        return dagger.internal.Preconditions.checkNotNull(RecordModule.provideRecordInteractor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static RecordInteractorFactory getInstance() {
        return instance;
    }
}
