/*
 * Abstract BaseActivity that forwards its lifecycle to ActivityHelper, always after the superclass
 * call. The window style is applied in onCreate, and the notification popup is registered in
 * onStart and unregistered in onStop. The ready flag is cleared on resume and set on pause, and
 * results go to storeResult. Message batches received through the greenrobot EventBus main-thread
 * callback become in-app notifications.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cysavik.events.Event;

abstract class HelperActivity extends BaseActivity {

    /**
     * One helper per activity, so each activity keeps its own popup and pending result.
     */
    protected ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyActivityStyle(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityHelper.registerNotificationPopup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.resumeApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.applyPauseTransition(this);
    }

    @Override protected void onStop() {
        super.onStop();
        activityHelper.unregisterNotificationPopup(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityHelper.storeResult(resultCode, data, this);
    }

    public void onEventMainThread(Event.MessagesBatchEvent incomingMessagesEvent) {
        ActivityHelper.onIncomingMessage(incomingMessagesEvent, this);
    }
}
