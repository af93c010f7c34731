/*
 * Dagger factory for MessageLoader. Every get pulls a message repository from its provider and
 * passes it to ChatterDomainModule.provideMessageLoader, which builds a new loader on the
 * common-pool and main-thread schedulers. A null return fails with Dagger's standard message.
 */
package com.cysavik.domain_layer.chatter;

import com.cysavik.data_layer.repositories.MessageRepository;
import com.cysavik.domain_layer.MessageLoader;

import javax.inject.Provider;

public final class MessageLoaderFactory implements dagger.internal.Factory {
    private final Provider<MessageRepository> repositoryProvider;

    private MessageLoaderFactory(Provider<MessageRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static MessageLoaderFactory create(Provider<MessageRepository> repositoryProvider) {
        return new MessageLoaderFactory(repositoryProvider);
    }

    @Override
    public final Object get() {
        return (MessageLoader) dagger.internal.Preconditions.checkNotNull(ChatterDomainModule.provideMessageLoader(this.repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
