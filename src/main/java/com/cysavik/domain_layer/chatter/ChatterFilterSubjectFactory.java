/*
 * Dagger factory that, on every get, builds a ChatterFilterInteractor through
 * ChatterModule.provideChatterFilter, using the string subject its provider returns. It rejects a
 * null result with Dagger's standard message, and each call makes a new interactor.
 */
package com.cysavik.domain_layer.chatter;

import javax.inject.Provider;

public final class ChatterFilterSubjectFactory implements dagger.internal.Factory {
    private final Provider<io.reactivex.subjects.Subject<String>> subjectProvider;

    private ChatterFilterSubjectFactory(Provider<io.reactivex.subjects.Subject<String>> subjectProvider) {
        this.subjectProvider = subjectProvider;
    }

    public static ChatterFilterSubjectFactory create(Provider<io.reactivex.subjects.Subject<String>> subjectProvider) {
        return new ChatterFilterSubjectFactory(subjectProvider);
    }

    @Override
    public final Object get() {
        return (ChatterFilterInteractor) dagger.internal.Preconditions.checkNotNull(ChatterModule.provideChatterFilter(this.subjectProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
