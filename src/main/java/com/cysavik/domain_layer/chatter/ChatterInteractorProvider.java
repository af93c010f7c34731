/*
 * Dagger factory for ChatterOpenInteractor. Each get reads a chat repository from the injected
 * provider and returns a new interactor from ChatterModule.provideChatterOpenInteractor. It fails
 * with Dagger's standard message if that method yields null.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;

import javax.inject.Provider;

public final class ChatterInteractorProvider implements dagger.internal.Factory {
    private final Provider<ChatRepository> repositoryProvider;

    private ChatterInteractorProvider(Provider<ChatRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static ChatterInteractorProvider create(Provider<ChatRepository> repositoryProvider) {
        return new ChatterInteractorProvider(repositoryProvider);
    }

    @Override
    public final Object get() {
        return (ChatterOpenInteractor) dagger.internal.Preconditions.checkNotNull(ChatterModule.provideChatterOpenInteractor(this.repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
