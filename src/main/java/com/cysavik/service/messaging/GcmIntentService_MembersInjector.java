/*
 * Dagger members injector for GcmIntentService: injectMembers casts the object and assigns a
 * handler from the provider to pushHandler, while the static injectPushHandler assigns a given
 * handler directly. The cast throws ClassCastException for any other type.
 */
package com.cysavik.service.messaging;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GcmIntentService_MembersInjector implements MembersInjector {
    private Provider<PushNotificationHandler> handlerProvider;

    public GcmIntentService_MembersInjector(Provider<PushNotificationHandler> handlerProvider) {
        this.handlerProvider = handlerProvider;
    }

    @Override
    public final void injectMembers(Object instance) {
        GcmIntentService gcmIntentService = (GcmIntentService) instance;
        gcmIntentService.pushHandler = handlerProvider.get();
    }

    public static void injectPushHandler(GcmIntentService instance, PushNotificationHandler handler) {
        instance.pushHandler = handler;
    }
}
