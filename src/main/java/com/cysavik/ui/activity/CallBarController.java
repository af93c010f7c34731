/*
 * Lifecycle companion for an ActivityHost. It keeps atomic stopped, paused and saving-state flags,
 * shows the call bar while a call session wants it, and turns call API results into error dialogs.
 * The host forwards each lifecycle callback to the matching onHost method. attachCallBar must run
 * before onHostStart, because start only registers and refreshes a bar that was already found, and
 * the bar receives EventBus events only between onHostStart and onHostStop. A camera-failure alert
 * that exists when state is saved is recorded in the bundle, read back by restoreState and shown
 * again on the next onHostResume.
 */
package com.cysavik.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.model.response2.StatusResponse;
import com.cysavik.ui.view.CallBar;
import com.cysavik.util.CustomRuntimeException;
import com.dalromex.CallSessionManager;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class CallBarController {

  /**
   * Both flags start true, so a new host counts as stopped and paused until onHostStart and
   * onHostResume clear them.
   */
  public AtomicBoolean stopped = new AtomicBoolean(true);
  public AtomicBoolean paused = new AtomicBoolean(true);
  public CallBar callBar;

  /**
   * True from onHostSaveState until the next start, resume, result, new-intent or restore callback
   * clears it.
   */
  public AtomicBoolean savingState = new AtomicBoolean(false);
  private boolean restoredState;
  private AlertDialog cameraDialog;
  /**
   * When attachCallBar sets this, onHostStart neither registers nor refreshes the bar.
   */
  private boolean skipCallBar;

  public final static String TAG = "i";

  private static final String CAMERA_ALERT = "sdfdfhglqwerdpf16";

  public final void restoreState(Bundle savedInstanceState) {
    savingState.set(false);
    // A null bundle or a missing key leaves restoredState false, so no alert is shown again.
    restoredState = savedInstanceState != null && savedInstanceState.getBoolean(CAMERA_ALERT);
  }

  public final void onHostStart(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onStart");
    stopped.set(false);
    savingState.set(false);

    if (skipCallBar) return;

    if (callBar != null) {
      EventBus eventBus = EventBus.getDefault();
      CallBar callBar1 = callBar;
      // The guard lets onHostStart run again after a restart without registering the bar twice.
      if (!eventBus.isRegistered(callBar1)) {
        eventBus.register(callBar1);
      }

      updateCallBarVisibility();
    }
  }

  private void updateCallBarVisibility() {
    if (callBar == null) return;
    // The bar is visible with a refreshed timer while the call session manager reports a call to
    // show; otherwise it is GONE.
    boolean showCall = CallSessionManager.getInstance().isShowCall();
    if (showCall) {
      callBar.setVisibility(View.VISIBLE);
      callBar.updateTimer();
      callBar.setVisibility(View.VISIBLE);
    } else {
      callBar.setVisibility(View.GONE);
    }
  }

  public final void onHostStop(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onStop");
    stopped.set(true);
    if (callBar != null) {
      EventBus eventBus = EventBus.getDefault();
      CallBar callBar1 = callBar;
      if (eventBus.isRegistered(callBar1)) {
        eventBus.unregister(callBar1);
      }
    }
  }

  public final void onHostActivityResult(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onActivityResult");
    savingState.set(false);
  }

  public final void onHostSaveState(@NonNull Bundle outState, @NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onSaveInstanceState");
    savingState.set(true);
    // Saves whether a camera alert dialog object exists, so restoreState can bring the alert back
    // after recreation.
    outState.putBoolean(CAMERA_ALERT, cameraDialog != null);
  }

  public final void onHostResume(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onResume");
    savingState.set(false);
    paused.set(false);
    updateCallBarVisibility();
    // restoredState is cleared once the alert has been shown again. The alert is shown without a
    // retry action, so only Close appears.
    if (restoredState) {
      showCameraAlert(host.getActivity(), host.getCameraNotAvailableAlertContract(), null);
      restoredState = false;
    }
  }

  public final void onHostPause(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onPause");
    paused.set(true);
  }

  public final void onHostNewIntent(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onNewIntent");
    savingState.set(false);
  }

  public final void onHostRestoreState(@NonNull ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onRestoreInstanceState");
    savingState.set(false);
  }

  public final void onCallResult(@NonNull Event.ApiResultEvent resultEvent,
      @NonNull ActivityHost host) {
    // No dialog is shown once the host reports saved instance state.
    if (host.isSavedInstanceState()) return;
    @SuppressWarnings("unchecked")
    ApiResult apiResult = resultEvent.result;
    switch (apiResult.resultType) {
      case OK:
        break;
      case NOT_FOLLOWER:
        // Cases that have only a message pass -1 as the title id.
        showErrorDialog(host, R.string.cant_call_unfollowed_used, -1);
        break;
      case UPGRADE_REQUIRED:
        showErrorDialog(host, R.string.user_is_not_available, R.string.user_use_old_version);
        break;
      case BLACKLIST:
        showErrorDialog(host, R.string.cant_call_someone_blocked, -1);
        break;
      case NETWORK_ERROR:
        showErrorDialog(host, R.string.error_network_fail, -1);
        break;
      // Any other result type is reported with the response status code, or "empty" when data is
      // null, and then shown as a connection error. Example: a result with null data reports
      // "unknown error code = empty".
      default:
        StatusResponse response = (StatusResponse) apiResult.data;
        String statusCode = response != null ? response.statusCode : "empty";

        CysavikApp.reportNonFatal(
            new CustomRuntimeException("unknown error code = " + statusCode,
                apiResult.getThrowable()));

        showErrorDialog(host, R.string.no_connection_to_server, -1);
        break;
    }
  }

  private void showErrorDialog(@NonNull final ActivityHost commonActivity,
      @StringRes int errorText, @StringRes int errorTitle) {
    // Clicking the dialog and cancelling it both call handleFinishCallActivity on the host.
    CysavikApp.getInstance().showLoggedDialog(commonActivity, errorText, errorTitle,
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            commonActivity.handleFinishCallActivity();
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            commonActivity.handleFinishCallActivity();
          }
        });
  }

  public final void resetCallBar() {
    if (callBar != null) {
      callBar.hide();
    }
  }

  public final void showCameraAlert(@NonNull Context context,
      @Nullable CameraAlertListener cameraListener, @Nullable Runnable retryAction) {

    // A second request while the alert is showing is ignored, so alerts never stack.
    if (cameraDialog != null && cameraDialog.isShowing()) return;

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The dialog is not cancelable, so only a button closes it. The retry button exists only when
    // a retry action is passed.
    builder.setCancelable(false);
    builder.setMessage(R.string.camera_failed_stub_text);
    if (retryAction != null) {
      builder.setPositiveButton(R.string.vk_retry,
          (dialog, which) -> onCameraRetry(retryAction, cameraListener, dialog, which));
    }
    builder.setNegativeButton(R.string.suggestion_close,
        (dialog, which) -> onCameraClose(cameraListener, dialog, which));

    cameraDialog = builder.create();
    cameraDialog.show();
  }

  /**
   * Dismisses the alert before running the retry, then tells the listener.
   */
  private void onCameraRetry(Runnable retryAction, CameraAlertListener cameraListener,
      DialogInterface dialog, int which) {
    cameraDialog.dismiss();
    retryAction.run();
    if (cameraListener != null) cameraListener.onRetry();
  }

  /**
   * Dismisses the alert, then tells the listener if one was given.
   */
  private void onCameraClose(CameraAlertListener cameraListener, DialogInterface dialog, int which) {
    cameraDialog.dismiss();
    if (cameraListener != null) cameraListener.onClose();
  }

  public final void onHostDestroy(ActivityHost host) {
    new StringBuilder().append(host.toString()).append(" onDestroy");
    // The dialog reference is released with the host; onHostSaveState has already written whether
    // it existed.
    cameraDialog = null;
  }

  public final void attachCallBar(Activity activity, boolean skipCallBar) {
    // The view is looked up only once, but the skip flag is replaced on every call.
    if (this.callBar == null) {
      this.callBar = (CallBar) activity.findViewById(R.id.call_bar);
    }
    this.skipCallBar = skipCallBar;
  }

  /**
   * Lets the host react after the alert's retry or close button has dismissed it.
   */
  public interface CameraAlertListener {

    void onRetry();

    void onClose();
  }
}
