package com.cysavik.service.messaging;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GcmIntentService_MembersInjector implements MembersInjector {
    private Provider<PushNotificationHandler> handlerProvider;

    @Override
    public final void injectMembers(Object instance) {
        GcmIntentService gcmIntentService = (GcmIntentService) instance;
        gcmIntentService.pushHandler = handlerProvider.get();
    }

    public static void injectPushHandler(GcmIntentService instance, PushNotificationHandler handler) {
        instance.pushHandler = handler;
    }
}
