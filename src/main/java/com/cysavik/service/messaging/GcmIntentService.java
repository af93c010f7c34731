/*
 * Receives Firebase data messages, drops empty ones and any carrying the "af-uinstall-tracking"
 * key, copies the rest into a Bundle and hands it to the injected PushNotificationHandler.
 * Injection in onCreate must come first, since onMessageReceived uses pushHandler directly.
 */
package com.cysavik.service.messaging;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dagger.android.AndroidInjection;

import java.util.Map;

import javax.inject.Inject;

public class GcmIntentService extends FirebaseMessagingService {

    private final String logTag = this.getClass().getSimpleName();

    @Inject
    PushNotificationHandler pushHandler;

    @Override
    public void onCreate() {
        // Sets pushHandler before the base service starts; onMessageReceived would throw
        // NullPointerException on a null handler.
        AndroidInjection.inject(this);
        super.onCreate();
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        new StringBuilder("RegIntentService onHandleIntent hash ").append(hashCode());
        ArrayMap<String, String> data = (ArrayMap) remoteMessage.getData();

        if (data.isEmpty() || data.containsKey("af-uinstall-tracking")) return;

        new StringBuilder("RegIntentService Push message received: ").append(data.toString());
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        pushHandler.handlePush(new PushNotificationHandler.PushData(bundle));
    }
}
