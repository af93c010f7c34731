/*
 * Provides a SocketNotificationManager built from the story updates manager and the push
 * notification handler.
 */
package com.cysavik.di;

import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.service.messaging.PushNotificationHandler;

import dagger.Module;
import dagger.Provides;

/**
 * Because MessagingModule is included, installing this module also installs MessagingModule's
 * bindings.
 */
@Module(includes = {
        com.cysavik.di.services.MessagingModule.class
})
final class SocketNotificationModule {

    // The binding is unscoped, so each injection constructs another manager.
    @Provides
    public final SocketNotificationManager provideSocketNotificationManager(StoryUpdatesManager storyUpdatesManager,
                                                                            PushNotificationHandler pushNotificationHandler) {
        return new SocketNotificationManager(storyUpdatesManager, pushNotificationHandler);
    }
}
