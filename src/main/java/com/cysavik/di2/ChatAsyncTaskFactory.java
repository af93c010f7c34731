/*
 * Supplies UserInteractor objects to Dagger by resolving the ApiService provider and passing it to
 * ChatModule.provideUserInteractor on every get.
 */
package com.cysavik.di2;

import javax.inject.Provider;

public final class ChatAsyncTaskFactory implements dagger.internal.Factory<com.cysavik.asynctask.chat.UserInteractor> {
    private final Provider<com.cysavik.api.ApiService> apiProvider;

    private ChatAsyncTaskFactory(Provider<com.cysavik.api.ApiService> apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Nothing is cached, so each call builds a new interactor. A null from the module method
     * becomes a NullPointerException.
     */
    @Override public com.cysavik.asynctask.chat.UserInteractor get() {
        return dagger.internal.Preconditions.checkNotNull(
                ChatModule.provideUserInteractor(apiProvider.get()), "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static ChatAsyncTaskFactory create(Provider<com.cysavik.api.ApiService> apiProvider) {
        return new ChatAsyncTaskFactory(apiProvider);
    }
}
