/*
 * Dagger factory for ARShareInteractor. On every get it pulls a chat repository and an API service
 * from its two providers and passes them to ChatterModule.provideShareInteractor, which builds a
 * new interactor on the common-pool and main-thread schedulers. If that method returns null, the
 * Preconditions check throws with Dagger's standard message.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.api.ApiService;
import com.cysavik.ar.share.ARShareInteractor;
import com.cysavik.data_layer.repositories.ChatRepository;

import javax.inject.Provider;

public final class ChatterShareFactory implements dagger.internal.Factory {
    private final Provider<ChatRepository> repositoryProvider;
    private final Provider<ApiService> apiProvider;

    private ChatterShareFactory(Provider<ChatRepository> repositoryProvider,
            Provider<ApiService> apiProvider
    ) {
        this.repositoryProvider = repositoryProvider;
        this.apiProvider = apiProvider;
    }

    public static ChatterShareFactory create(Provider<ChatRepository> repositoryProvider,
            Provider<ApiService> apiProvider) {
        return new ChatterShareFactory(repositoryProvider, apiProvider);
    }

    @Override
    public final Object get() {
        return (ARShareInteractor) dagger.internal.Preconditions.checkNotNull(ChatterModule
                .provideShareInteractor(repositoryProvider.get(), apiProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
