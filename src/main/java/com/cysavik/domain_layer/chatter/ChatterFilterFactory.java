/*
 * Dagger factory that, on each get, reads a chat repository, a followed-user repository and a
 * string subject from its three providers, in that order. It passes them to
 * ChatterModule.provideChatterListUpdatesInteractor and rejects a null result with Dagger's
 * standard message. Nothing is cached, so every get yields a new interactor built from whatever
 * the providers return at that moment.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;

import javax.inject.Provider;

public final class ChatterFilterFactory implements dagger.internal.Factory {
    private final Provider<ChatRepository> repositoryProvider;
    private final Provider<FollowedUserRepository> listRepositoryProvider;
    private final Provider<io.reactivex.subjects.Subject<String>> subjectProvider;

    private ChatterFilterFactory(Provider<ChatRepository> repositoryProvider,
            Provider<FollowedUserRepository> listRepositoryProvider,
            Provider<io.reactivex.subjects.Subject<String>> subjectProvider
    ) {
        this.repositoryProvider = repositoryProvider;
        this.listRepositoryProvider = listRepositoryProvider;
        this.subjectProvider = subjectProvider;
    }

    public static ChatterFilterFactory create(Provider<ChatRepository> repositoryProvider,
            Provider<FollowedUserRepository> listRepositoryProvider,
            Provider<io.reactivex.subjects.Subject<String>> subjectProvider) {
        return new ChatterFilterFactory(repositoryProvider, listRepositoryProvider, subjectProvider);
    }

    /**
     * Declared to return Object because the raw Factory type is implemented; the cast only narrows
     * the provider's result before the null check.
     */
    @Override
    public final Object get() {
        return (ChatterListUpdatesInteractor) dagger.internal.Preconditions.checkNotNull(ChatterModule
                .provideChatterListUpdatesInteractor(repositoryProvider.get(), listRepositoryProvider.get(), subjectProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
