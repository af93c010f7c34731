/*
 * Dagger factory for ChatterPositionInteractor. Each get takes a chat repository from its provider
 * and asks ChatterModule.provideChatterPositionInteractor for a new interactor on the common-pool
 * and main-thread schedulers. It fails with Dagger's standard message if that returns null.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor;

import javax.inject.Provider;

public final class ChatterInteractorFactory implements dagger.internal.Factory {
    private final Provider<ChatRepository> repositoryProvider;

    private ChatterInteractorFactory(Provider<ChatRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static ChatterInteractorFactory create(Provider<ChatRepository> repositoryProvider) {
        return new ChatterInteractorFactory(repositoryProvider);
    }

    @Override
    public final Object get() {
        return (ChatterPositionInteractor) dagger.internal.Preconditions.checkNotNull(ChatterModule.provideChatterPositionInteractor(this.repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
