/*
 * Dagger module that binds PushNotificationHandler, built new per injection from the API service,
 * the chat repository, the executor qualified as CommonPool and the story updates manager.
 */
package com.cysavik.di.services;

import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.service.messaging.PushNotificationHandler;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

@Module
public final class MessagingModule {

    @Provides
    public PushNotificationHandler provideMessagingService(final ApiService apiService, final ChatRepository messageRepository,
                                                           final @Named(value = "CommonPool") NamedThreadPoolExecutor executor,
                                                           final StoryUpdatesManager storyUpdatesManager){
        return new PushNotificationHandler(apiService, messageRepository, executor, storyUpdatesManager);
    }
}
