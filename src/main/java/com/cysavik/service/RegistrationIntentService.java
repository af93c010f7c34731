/*
 * Registers this device's Firebase token with the backend as queued JobIntentService work. Nothing
 * is sent without a stored auth token. A previously saved token is first checked with the server,
 * and chat sync starts if it is still active. The current instance ID token is then registered
 * with a numeric device id, saved, and passed to AppsFlyer. If registration fails, the saved token
 * is cleared and the failure is reported, tagged by whether the network was connected.
 */
package com.cysavik.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.exception.GcmSkipTokenIsNullException;
import com.cysavik.exception.SendGcmTokenException;
import com.cysavik.exception.SendGcmTokenNoNetworkException;
import com.cysavik.pref.TinyDbWrap;

public class RegistrationIntentService extends JobIntentService {

    public static void enqueueRegistration(final Context context, final Intent intent) {
        // JobIntentService needs one fixed job id per service class; every enqueue here uses 1000.
        enqueueWork(context, RegistrationIntentService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false).isEmpty()) {
            CysavikApp.reportNonFatal(new GcmSkipTokenIsNullException("GCM onHandleIntent skip token is null"));
            return;
        }

        String savedToken = TinyDbWrap.TinyDbHolder.getInstance().getString("sdfgnjqwlaxdpih234z", "");

        if (!savedToken.isEmpty()) {
            try {
                final boolean isActive = ApiService.getInstance().checkGcmToken(savedToken);
                if (isActive) {
                    ChatSyncTask.startIfNeeded();
                }
                new StringBuilder().append("isTokenActive ").append(!isActive).toString();
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
        }

        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        // Both branches yield the current instance ID token, since the two are equal whenever the
        // first is chosen.
        String token = savedToken.equals(instanceID.getToken()) ? savedToken : instanceID.getToken();

        String deviceId = instanceID.getId();

        try {
            // The device id sent is the absolute value of the instance ID string's hash.
            long longDeviceId = Math.abs(deviceId.hashCode());
            ApiService.getInstance().registerGcmDevice(longDeviceId, token);
            TinyDbWrap.TinyDbHolder.getInstance().putString("sdfgnjqwlaxdpih234z", token);
            AppsFlyerLib.getInstance()
                    .updateServerUninstallToken(getApplicationContext(), token);
        } catch (Exception e) {
            // Clearing the saved token makes the next run skip the active check and register
            // again.
            TinyDbWrap.TinyDbHolder.getInstance().putString("sdfgnjqwlaxdpih234z", "");
            if (CysavikApp.getInstance().isNetworkConnected()) {
                CysavikApp.reportNonFatal(new SendGcmTokenException(e));
            } else {
                CysavikApp.reportNonFatal(new SendGcmTokenNoNetworkException(e));
            }

        }


    }
}
