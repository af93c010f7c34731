/*
 * Supplies PushNotificationHandler in two ways. get pulls each dependency from its provider and
 * delegates to the static create, while create takes objects that are already resolved and calls
 * MessagingModule.provideMessagingService directly. Both paths end in the same null check, which
 * throws NullPointerException. Unlike the other factories here, create returns a handler rather
 * than a factory, and the constructor is public.
 */
package com.cysavik.di.services;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.service.messaging.PushNotificationHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MessagingServiceFactory implements Factory<PushNotificationHandler> {
    private MessagingModule module;
    private Provider<ApiService> apiClientProvider;
    private Provider<ChatRepository> messageRepositoryProvider;
    /**
     * Nothing here checks the qualifier, so whoever builds this factory must pass the provider of
     * the CommonPool executor that the module method expects.
     */
    private Provider<NamedThreadPoolExecutor> executorProvider;
    private Provider<StoryUpdatesManager> messageStoreProvider;

    public MessagingServiceFactory(final MessagingModule module, final Provider<ApiService> apiClientProvider,
                                   final Provider<ChatRepository> messageRepositoryProvider,
                                   final Provider<NamedThreadPoolExecutor> executorProvider,
                                   final Provider<StoryUpdatesManager> messageStoreProvider) {
        this.module = module;
        this.apiClientProvider = apiClientProvider;
        this.messageRepositoryProvider = messageRepositoryProvider;
        this.executorProvider = executorProvider;
        this.messageStoreProvider = messageStoreProvider;
    }

    /**
     * Usable without a factory instance when the caller already holds all four dependencies;
     * module must be non-null.
     */
    public static PushNotificationHandler create(final MessagingModule module, final ApiService apiService, final ChatRepository messageRepository,
                                                 final NamedThreadPoolExecutor executor, final StoryUpdatesManager storyUpdatesManager) {
        return Preconditions.checkNotNull(module.provideMessagingService(apiService, messageRepository, executor, storyUpdatesManager),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final PushNotificationHandler get() {
        // Each provider is queried exactly once per call, in the order of create's parameters.
        return create(module, apiClientProvider.get(), messageRepositoryProvider.get(), executorProvider.get(), messageStoreProvider.get());
    }
}
