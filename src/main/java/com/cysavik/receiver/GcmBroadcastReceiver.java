/*
 * Sends every received intent, with its action and extras, on to GcmIntentService in this package
 * by setting its component, and starts it through WakefulBroadcastReceiver so a wake lock is held
 * while the service starts.
 */
package com.cysavik.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cysavik.service.messaging.GcmIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder()
                .append("RegIntentService onReceive ")
                .append(intent.getAction());
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // setComponent changes the received intent itself and returns it, so the service gets the
        // original extras.
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
