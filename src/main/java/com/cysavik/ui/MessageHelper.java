/*
 * Shows toasts and snackbars from anywhere in the app, by default through the application context.
 * The post variants queue the toast on the app's main handler, so they can be called from
 * background threads; the show variants run on the calling thread. Toasts appear only while the
 * app is in the foreground, and an exception while showing one is reported as non-fatal instead of
 * thrown. Several fixed messages share one static timestamp throttle, so showing one of them
 * suppresses the others too.
 */
package com.cysavik.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

public class MessageHelper {

    private static final String TAG = "b";
    /**
     * Time in epoch milliseconds of the last throttled message that passed; 0 means none yet. It
     * is shared by every throttled message.
     */
    private static long lastShownAt;

    public static void showToastFor(String text, int duration) {
        showToastWithContext(CysavikApp.getInstance().getApplicationContext(), text, duration);
    }

    public static void showToast(String text) {
        showToastFor(text, Toast.LENGTH_SHORT);
    }

    public static void postToast(String text) {
        CysavikApp.getInstance().mainHandler.post(() -> showToastOnMain(text, Toast.LENGTH_SHORT));
    }

    private static void showToastOnMain(String text, int duration) {
        showToastWithContext(CysavikApp.getInstance().getApplicationContext(), text, duration);
    }

    public static void showToastInContext(Context context, String text) {
        showToastWithContext(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Throttles messages to at most one per two seconds.
     */
    private static boolean canShowMessage() {
        String msg = " mTime " + lastShownAt;
        // Example: after a pass at 10000, a call at 12000 gives a difference of 2000 and is
        // refused, while a call at 12001 passes and moves the timestamp. Refused calls leave the
        // timestamp alone, and a pass counts even if the toast is later dropped for being in the
        // background.
        if (lastShownAt != 0 && System.currentTimeMillis() - lastShownAt <= 2000) {
            return false;
        } else {
            lastShownAt = System.currentTimeMillis();
        }
        return true;
    }

    public static void showStringToastDefault(@StringRes int resId) {
        // A gravity of -1 keeps the toast's default position, and y is then ignored.
        showStringToastAt(resId, Toast.LENGTH_SHORT, -1, 0);
    }

    public static void showStringToast(@StringRes int resId, int duration) {
        showStringToastAt(resId, duration, -1, 0);
    }

    public static void showStringToastAt(@StringRes int resId, int duration, int gravity, int y) {
        showStringToastWithContext(CysavikApp.getInstance().getApplicationContext(), resId, duration, gravity, y);
    }

    public static void postStringToastDefault(@StringRes int resId) {
        postStringToast(resId, Toast.LENGTH_SHORT);
    }

    public static void postStringToast(@StringRes int resId, int duration) {
        // The lambda runs later on the main thread, so the foreground check happens then and not
        // when the toast is posted.
        CysavikApp.getInstance().mainHandler.post(() -> showStringToastOnMain(resId, duration));
    }

    private static void showStringToastOnMain(int resId, int duration) {
        showStringToastWithContext(CysavikApp.getInstance().getApplicationContext(), resId, duration, -1, 0);
    }

    /**
     * show toast only when app is in foreground
     */
    private static void showToastWithContext(Context context, String text, int duration) {
        // Checked first; a toast requested in the background is dropped, not queued.
        if (!CysavikApp.getInstance().isAppForeground()) {
            return;
        }
        try {
            Toast.makeText(context, text, duration).show();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    private static void showStringToastWithContext(Context context, @StringRes int strId, int duration, int gravity, int y) {
        if (!CysavikApp.getInstance().isAppForeground()) {
            return;
        }
        try {
            Toast toast = Toast.makeText(context, strId, duration);
            // -1 means no gravity is set; otherwise the toast is placed with x offset 0 and
            // vertical offset y.
            if (gravity != -1) {
                toast.setGravity(gravity, 0, y);
            }
            toast.show();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    public static void showDataUpdated() {
        if (!canShowMessage()) {
            return;
        }
        showStringToastAt(R.string.data_has_updated, Toast.LENGTH_SHORT, -1, 0);
    }

    public static void showProviderError() {
        // When offline, the network error is shown instead (throttled itself), and the provider
        // error is skipped without touching the throttle.
        if (showNetworkErrorIfOffline()) {
            return;
        }
        if (!canShowMessage()) {
            return;
        }
        showStringToastAt(R.string.provider_error, Toast.LENGTH_SHORT, -1, 0);
    }

    public static boolean showNetworkErrorIfOffline() {
        if (!AppUtils.isNetworkAvailableNow()) {
            MessageHelper.showNetworkError();
            return true;
        }
        return false;
    }

    public static void showNetworkError() {
        if (!canShowMessage()) {
            return;
        }
        showStringToastAt(R.string.error_network_fail, Toast.LENGTH_SHORT, -1, 0);
    }

    public static void showLowStorageWarning() {
        if (!canShowMessage()) {
            return;
        }
        // The string resource is formatted with 50 as its argument.
        String text = CysavikApp.getInstance().getString(R.string.low_storage_space_description, 50);
        MessageHelper.showToastFor(text, Toast.LENGTH_SHORT);
    }

    public static void showNoConnectionError() {
        if (!canShowMessage()) {
            return;
        }
        showStringToastAt(R.string.no_connection_to_server, Toast.LENGTH_SHORT, -1, 0);
    }

    public static void showSomethingWrong() {
        // Unlike its neighbours, this one is not throttled.
        showStringToastAt(R.string.something_wrong, Toast.LENGTH_SHORT, -1, 0);
    }

    @SuppressLint("NewApi")
    public static void showUnsupportedContent(View view) {
        showSnackbar(view, R.string.unsupported_content, R.color.red, null);
    }

    public static void showSnackbarDefault(View view, @StringRes int msg) {
        showSnackbar(view, msg, R.color.tab_main_navigation_bg_normal, null);
    }

    /**
     * color is a color resource resolved through the view's context. alignment is a View
     * text-alignment constant, or null to keep the default. Snackbar.LENGTH_LONG is the display
     * time.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void showSnackbar(View view, @StringRes int msg, @ColorRes int color, Integer alignment) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(view.getContext().getResources().getColor(color));
        // snackbar_text is the design library's id for the snackbar's message view.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        if (alignment != null) {
            textView.setTextAlignment(alignment);
        }
        snackbar.show();
    }
}
