/*
 * Dagger factory whose get() builds a fresh ChatterListInteractor through the static
 * ChatterModule.provideChatterListInteractor, asking its provider for the repository on every
 * call. Nothing is cached here, and a null result fails checkNotNull.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.data_layer.repositories.FollowedUserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SuggestedUsersUseCaseProviderFactory implements Factory<ChatterListInteractor> {
    private final Provider<FollowedUserRepository> provider;

    private SuggestedUsersUseCaseProviderFactory(Provider<FollowedUserRepository> provider) {
        this.provider = provider;
    }

    public static SuggestedUsersUseCaseProviderFactory create(Provider<FollowedUserRepository> provider) {
        return new SuggestedUsersUseCaseProviderFactory(provider);
    }

    @Override
    public final ChatterListInteractor get() {
        return Preconditions.checkNotNull(ChatterModule.provideChatterListInteractor(provider.get()), "Cannot " +
                "return null from a " +
                "non-@Nullable @Provides method");
    }
}
