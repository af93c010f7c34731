/*
 * Dagger factory built only through create(); each get() returns a new UserFetcher and throws a
 * NullPointerException if the module method returns null.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.data_layer.repositories.FollowedUserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Produces a UserFetcher through ChatterModule.provideUserFetcher. The repository is fetched
 * from the provider on every get().
 */
public final class UpdatesUseCaseFactory implements Factory<UserFetcher> {
    /**
     * Queried on every get(), so the binding decides whether UserFetchers share one repository.
     */
    private final Provider<FollowedUserRepository> provider;

    private UpdatesUseCaseFactory(Provider<FollowedUserRepository> provider) {
        this.provider = provider;
    }

    public static UpdatesUseCaseFactory create(Provider<FollowedUserRepository> provider) {
        return new UpdatesUseCaseFactory(provider);
    }

    @Override
    public final UserFetcher get() {
        return Preconditions.checkNotNull(ChatterModule.provideUserFetcher(provider.get()), "Cannot return null from a " +
                "non-@Nullable @Provides method");
    }
}
