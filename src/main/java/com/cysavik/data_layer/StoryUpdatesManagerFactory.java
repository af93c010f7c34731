/*
 * Builds a StoryUpdatesManager on each get call, taking the story and chat repositories from the
 * two providers at that moment.
 */
package com.cysavik.data_layer;

import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.StoryRepository;

import dagger.internal.Factory;

public final class StoryUpdatesManagerFactory implements Factory {
    private final javax.inject.Provider<StoryRepository> storyRepositoryProvider;
    private final javax.inject.Provider<ChatRepository> chatRepositoryProvider;

    private StoryUpdatesManagerFactory(javax.inject.Provider<StoryRepository> storyRepositoryProvider, javax.inject.Provider<ChatRepository> chatRepositoryProvider) {
        this.storyRepositoryProvider = storyRepositoryProvider;
        this.chatRepositoryProvider = chatRepositoryProvider;
    }

    public static StoryUpdatesManagerFactory create(
            javax.inject.Provider<StoryRepository> storyRepositoryProvider,
            javax.inject.Provider<ChatRepository> chatRepositoryProvider) {
        return new StoryUpdatesManagerFactory(storyRepositoryProvider, chatRepositoryProvider);
    }

    @Override
    public final Object get() {
        // Each new manager runs its constructor again and replaces the listener and data source
        // registered by any earlier instance.
        return new StoryUpdatesManager(storyRepositoryProvider.get(), chatRepositoryProvider.get());
    }
}
