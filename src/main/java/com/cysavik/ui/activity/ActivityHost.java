/*
 * Set of Activity calls that ActivityHelper and CallBarController need, so one helper can serve
 * hosts built on different activity base classes. HelperActivity and LifecycleActivity pass
 * themselves in as hosts.
 */
package com.cysavik.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public interface ActivityHost {
  void setResult(int resultCode, Intent data);
  void finish();
  boolean isFinishing();
  void overridePendingTransition(int enterAnim, int exitAnim);
  Activity getActivity();
  void runOnUiThread(Runnable runnable);
  @NonNull String getString(@StringRes int resId);
  /**
   * ActivityHelper.onIncomingMessage ignores events while this is true.
   */
  boolean isStopped();
  LayoutInflater getLayoutInflater();
  /**
   * Decides whether a result is forwarded by finishing or handled in place.
   */
  boolean isMainActivity();
  Resources getResources();
  WindowManager getWindowManager();
  Window getWindow();
  boolean isPaused();
  @NonNull CallBarController.CameraAlertListener getCameraNotAvailableAlertContract();
  boolean dispatchTouchEvent(MotionEvent ev);
  int getStatusBarHeight();
  int getHeightCallBar();
  void handleFinishCallActivity();
  void startActivity(Intent intent);
  /**
   * CallBarController.onCallResult shows no error dialog while this is true.
   */
  boolean isSavedInstanceState();

  void startActivityForResult(Intent intent, int requestCode);
}
