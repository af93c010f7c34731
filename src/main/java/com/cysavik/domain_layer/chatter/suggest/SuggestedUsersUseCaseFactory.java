/*
 * Dagger factory whose get() builds a fresh UpdatesUseCase through the static
 * ChatterModule.provideUpdatesUseCase, fetching the repository from its provider each time. A null
 * result from the module would fail checkNotNull with a NullPointerException.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.data_layer.repositories.FollowedUserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SuggestedUsersUseCaseFactory implements Factory<UpdatesUseCase> {
    private final Provider<FollowedUserRepository> provider;

    private SuggestedUsersUseCaseFactory(Provider<FollowedUserRepository> provider) {
        this.provider = provider;
    }

    public static SuggestedUsersUseCaseFactory create(Provider<FollowedUserRepository> provider) {
        return new SuggestedUsersUseCaseFactory(provider);
    }

    @Override
    public final UpdatesUseCase get() {
        return Preconditions.checkNotNull(ChatterModule.provideUpdatesUseCase(provider.get()), "Cannot return null from a " +
                "non-@Nullable @Provides method");
    }
}
