/*
 * Mirrors HelperActivity on the AppCompat base: each lifecycle callback makes the same
 * ActivityHelper call after the superclass call. Message batches from the EventBus main-thread
 * callback go to onIncomingMessage.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cysavik.events.Event;

/**
 * Base activity on BaseAppCompatActivity with the shared helper wiring. The getters expose the result the
 * helper set from a notification action or a passed-on result.
 */
public abstract class LifecycleActivity extends BaseAppCompatActivity {

  /**
   * Owns the popup and the pending result for this activity only.
   */
  protected ActivityHelper activityHelper = new ActivityHelper();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityHelper.applyActivityStyle(this);
  }

  @Override protected void onStart() {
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

  @Override
  protected void onStop() {
    super.onStop();
    activityHelper.unregisterNotificationPopup(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For a non-main host, storeResult may finish this activity with the same result code and
    // data.
    activityHelper.storeResult(resultCode, data, this);
  }

  public void onEventMainThread(Event.MessagesBatchEvent incomingMessagesEvent) {
    ActivityHelper.onIncomingMessage(incomingMessagesEvent, this);
  }

  /**
   * Null, and 0 for the code, until the helper sets a result; after that the getters hold the last
   * result set.
   */
  public final Intent getPendingIntent() {
    return activityHelper.pendingIntent;
  }

  public final int getPendingResultCode() {
    return activityHelper.pendingResultCode;
  }
}
