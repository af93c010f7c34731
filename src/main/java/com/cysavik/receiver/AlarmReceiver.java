/*
 * Handles a broadcast whose action is exactly "wakeup": it enqueues a RegistrationIntentService
 * job and, when the app's appModel exists, reconnects the user socket. Any other action, or no
 * action at all, does nothing.
 */
package com.cysavik.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cysavik.app.CysavikApp;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.service.RegistrationIntentService;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder()
                .append("onReceive ")
                .append(intent.getAction());
        // The null check comes first, so an intent without an action skips the work instead of
        // throwing.
        if (intent.getAction() != null && intent.getAction().equals("wakeup")) {
            Intent notificationService = new Intent(context, RegistrationIntentService.class);
            RegistrationIntentService.enqueueRegistration(context, notificationService);
            // appModel can be null, and then only the registration job is enqueued.
            SocketNotificationManager socketNotificationManager = CysavikApp.getInstance().appModel;
            if (socketNotificationManager != null) {
                socketNotificationManager.connectUserSocket();
            }
        }
    }
}
