/*
 * Dagger factory for GetChatterListInteractor. Each get pulls a chat repository and a
 * followed-user repository from its providers, in that order, and hands them to
 * ChatterModule.provideGetChatterListInteractor, which adds the common-pool and main-thread
 * schedulers. A null return becomes a failure with Dagger's standard message, and no instance is
 * kept between calls.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;

import javax.inject.Provider;

public final class ChatterListFactory implements dagger.internal.Factory {
    private final Provider<ChatRepository> repositoryProvider;
    private final Provider<FollowedUserRepository> listRepositoryProvider;

    private ChatterListFactory(Provider<ChatRepository> repositoryProvider,
            Provider<FollowedUserRepository> listRepositoryProvider
    ) {
        this.repositoryProvider = repositoryProvider;
        this.listRepositoryProvider = listRepositoryProvider;
    }

    public static ChatterListFactory create(Provider<ChatRepository> repositoryProvider,
            Provider<FollowedUserRepository> listRepositoryProvider) {
        return new ChatterListFactory(repositoryProvider, listRepositoryProvider);
    }

    @Override
    public final Object get() {
        return (GetChatterListInteractor) dagger.internal.Preconditions.checkNotNull(ChatterModule
                .provideGetChatterListInteractor(repositoryProvider.get(), listRepositoryProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
