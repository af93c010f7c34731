/*
 * Base activity that wires its lifecycle into a CallBarController, a PermissionRequester and the
 * default EventBus. The lifecycle callbacks forward to the controller, and its stopped, paused and
 * savingState flags back the isStopped, isPaused and isSavedInstanceState queries. Each
 * setContentView or addContentView call re-attaches the call bar after the content changes. The
 * permission helper is built in onCreate, retried in onResume, has its dialog dismissed in onPause
 * and is released in onDestroy, so it must not be used before onCreate. API result events from the
 * bus go to the controller on the main thread, and a saved-state flag lets a recreated activity
 * swap its launch intent for the saved bundle.
 */
package com.cysavik.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.app.CysavikApp;
import com.cysavik.events.Event;
import com.cysavik.ui.view.CallBar;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends Activity implements ActivityHost {

    public static final String TAG = BaseAppCompatActivity.class.getSimpleName();

    /**
     * Null until onCreate runs; onResume, onPause, onDestroy, onRequestPermissionsResult and
     * requestPermissions all dereference it.
     */
    protected PermissionRequester permissionHelper;

    /**
     * Created with the instance, so it exists before onCreate; the null checks in the query
     * methods guard against a subclass clearing this protected field.
     */
    protected CallBarController lifecycleHelper = new CallBarController();

    /**
     * Set only in onCreate when the launch intent has been replaced by the saved bundle; nothing
     * in this class resets it.
     */
    protected boolean restoredFromState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Of the four callbacks only onGranted acts, by calling the static
        // onPermissionRequestDone; denial, cancellation and return from settings are ignored here.
        permissionHelper = new PermissionRequester(this, new PermissionRequester.PermissionCallback() {
            @Override
            public void onDenied(int requestCode) {

            }

            @Override
            public void onCancelled(int requestCode) {

            }

            @Override
            public void onReturnFromSettings(int requestCode) {

            }

            @Override
            public void onGranted(int requestCode, String[] permissions) {
                BaseActivity.onPermissionRequestDone();
            }
        });

        super.onCreate(savedInstanceState);

        // Runs on getResources() after super.onCreate but before any subclass sets its content
        // view, so later resource lookups see its effect.
        AppUtils.forceEnglishLocale(getResources());

        // The isRegistered guard keeps a second register call for the same subscriber from
        // reaching the bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Receives the raw bundle, which is null on a fresh start.
        lifecycleHelper.restoreState(savedInstanceState);

        Intent i = getIntent();
        // onSaveInstanceState always writes this flag as true, so it is present whenever the
        // activity is rebuilt from saved state. If the launch intent also carried extras, it is
        // replaced by a new intent whose extras are the whole saved bundle, and restoredFromState
        // is set. A launch intent without extras is kept as it is.
        if (savedInstanceState != null && savedInstanceState.getBoolean("sdfsfadsf", false)) {
            String extraName = this.getClass().getSimpleName();
            if (i != null) {
                Bundle params = i.getExtras();
                if (params != null) {
                    i = new Intent();
                    i.putExtras(savedInstanceState);
                    restoredFromState = true;
                    setIntent(i);
                }
            }
        }
    }

    public static void onPermissionRequestDone() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lifecycleHelper.onHostNewIntent(this);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Each content-setting overload re-attaches the call bar after super has replaced or added
        // the content views.
        lifecycleHelper.attachCallBar(this, false);
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        lifecycleHelper.attachCallBar(this, false);
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(contentView, layoutParams);
        lifecycleHelper.attachCallBar(this, false);
    }

    @Override
    public void addContentView(View contentView, ViewGroup.LayoutParams layoutParams) {
        super.addContentView(contentView, layoutParams);
        lifecycleHelper.attachCallBar(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifecycleHelper.onHostActivityResult(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifecycleHelper.onHostRestoreState(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleHelper.onHostStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.onHostResume(this);
        // Runs after the controller's resume and pairs with dismissDialog in onPause.
        permissionHelper.retryPendingRequest();

    }

    @Override
    protected void onPause() {
        // The controller and the permission dialog are handled before super.onPause; onStop
        // likewise tells the controller before super.
        lifecycleHelper.onHostPause(this);
        permissionHelper.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the flag lands in the same bundle that onCreate checks after
        // recreation.
        outState.putBoolean("sdfsfadsf", true);
        // A failure in the platform's state saving is reported as non-fatal instead of crashing,
        // and the controller still saves its state below.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        lifecycleHelper.onHostSaveState(outState, this);
    }

    @Override
    protected void onStop() {
        lifecycleHelper.onHostStop(this);
        super.onStop();
    }

    @Override
    public boolean isStopped() {
        // True when the controller is absent, its stopped flag is set or the activity is
        // finishing; isSavedInstanceState and isPaused follow the same three-way rule with their
        // own flags.
        return lifecycleHelper == null || lifecycleHelper.stopped.get() || isFinishing();
    }

    @Override
    public boolean isSavedInstanceState() {
        boolean result = (lifecycleHelper == null || lifecycleHelper.savingState.get() || isFinishing());
        String activity = this.getClass().getSimpleName();
        return result;
    }

    @Override
    public boolean isPaused() {
        return lifecycleHelper == null || lifecycleHelper.paused.get() || isFinishing();
    }

    @Override
    public void handleFinishCallActivity() {
        if (lifecycleHelper != null) {
            lifecycleHelper.resetCallBar();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Event.ApiResultEvent event) {
        // EventBus calls onEventMainThread methods on the main thread; the controller handles the
        // result with this activity as host.
        CallBarController helper = lifecycleHelper;
        getLocalClassName();
        helper.onCallResult(event, this);
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        lifecycleHelper.onHostDestroy(this);

        permissionHelper.release();

        super.onDestroy();
    }

    @Override
    public boolean isMainActivity() {
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public int getHeightCallBar() {
        // Returns 0 when there is no controller, no call bar, or a bar that is INVISIBLE or GONE.
        // Only a VISIBLE bar contributes its height, and that height is itself 0 before layout.
        if (lifecycleHelper != null) {
            CallBar callBar = lifecycleHelper.callBar;
            if (callBar != null && callBar.getVisibility() == View.VISIBLE) {
                return callBar.getHeight();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getStatusBarHeight() {
        return AppUtils.getStatusBarHeight(this);
    }

    @NonNull
    @Override
    public CallBarController.CameraAlertListener getCameraNotAvailableAlertContract() {
        // Builds a new listener on each call: close finishes this activity, retry does nothing.
        return new CallBarController.CameraAlertListener() {
            @Override
            public void onClose() {
                BaseActivity.this.finish();
            }

            @Override
            public void onRetry() {
            }
        };
    }

    public final boolean requestPermissions(@NonNull String[] permissions) {
        // Every request made through this method uses request code 13 and passes null as the third
        // argument.
        return permissionHelper.requestPermissions(permissions, 13, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // All results go to the helper, whatever their request code.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
