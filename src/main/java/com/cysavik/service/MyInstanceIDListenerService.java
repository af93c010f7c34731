/*
 * Runs when the Firebase instance ID token is refreshed. It queues a RegistrationIntentService job
 * marked with a "refresh" extra and starts chat sync if needed. It also reports a non-fatal when
 * the current user id is 0.
 */
package com.cysavik.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.model.chat.CurrentUser;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        final Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("refresh", true);
        RegistrationIntentService.enqueueRegistration(CysavikApp.getInstance().getApplicationContext(), intent);
        ChatSyncTask.startIfNeeded();
        if (CurrentUser.getCurrentUserId() == 0) {
            CysavikApp.reportNonFatal(new RuntimeException("onTokenRefresh UserManager.getMyUserId() id = 0"));
        }
    }


}
