/*
 * Dagger factory whose get() passes the ApiService from its provider to the static
 * ChatterModule.provideSuggestUserInteractor, so each call builds a new SuggestUserInteractor.
 * checkNotNull turns a null result into a NullPointerException with the given message.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.api.ApiService;
import com.cysavik.asynctask.chat.SuggestUserInteractor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SuggestUserInteractorFactory implements Factory<SuggestUserInteractor> {
    private final Provider<ApiService> provider;

    private SuggestUserInteractorFactory(Provider<ApiService> provider) {
        this.provider = provider;
    }

    public static SuggestUserInteractorFactory create(Provider<ApiService> provider) {
        return new SuggestUserInteractorFactory(provider);
    }

    @Override
    public final SuggestUserInteractor get() {
        return Preconditions.checkNotNull(ChatterModule.provideSuggestUserInteractor(provider.get()), "Cannot " +
                "return null from a " +
                "non-@Nullable @Provides method");
    }
}
