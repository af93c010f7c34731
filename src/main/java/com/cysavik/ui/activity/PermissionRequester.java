/*
 * Handles runtime permission requests for one activity context. requestPermissions works out which
 * permissions are still missing and asks the system for them, and the host activity must forward
 * its onRequestPermissionsResult here. Results go to a PermissionCallback. When a denied
 * permission will no longer show a system rationale, a dialog offers the app settings screen
 * instead. The last permissions and request code are kept so retryPendingRequest can repeat them.
 * release drops the context and callback, so it belongs after the last request or result has been
 * handled.
 */
package com.cysavik.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class PermissionRequester {
    private Context context;
    PermissionCallback callback;
    private AlertDialog dialog;
    /**
     * Set when requestPermissions returned true without asking the system, either because the
     * platform is below API 23 or because everything was already granted. It is cleared once a
     * system request is made, a result arrives, or a retry runs.
     */
    boolean pendingRequest;
    int requestCode;
    private String[] permissions;
    private DialogInterface.OnDismissListener dismissListener;

    public PermissionRequester(Context context, PermissionCallback callback) {
        this.context = context;
        this.callback = callback;
        this.pendingRequest = false;
    }

    /**
     * Repeats the stored request only while the flag is set. The flag is cleared after the call,
     * so a retry that again finds everything granted does not leave itself pending.
     */
    public final void retryPendingRequest() {
        if (this.pendingRequest) {
            this.requestPermissions(this.permissions, this.requestCode, null);
            this.pendingRequest = false;
        }
    }

    /**
     * Reports onCancelled with the last request code only when a dialog is actually showing;
     * otherwise nothing happens.
     */
    public final void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            dialog.dismiss();
            callback.onCancelled(requestCode);
        }
    }

    /**
     * Every later path that reaches the dialog builder, the Activity cast or the callback
     * dereferences these fields.
     */
    public final void release() {
        context = null;
        callback = null;
    }
    /**
     * Returns true when nothing needs asking: below API 23 permissions come with the install, or
     * all of them are already granted. Returns false after launching the system prompt, whose
     * answer arrives through onRequestPermissionsResult.
     */
    public final boolean requestPermissions(String[] permissions, int requestCode, DialogInterface.OnDismissListener dismissListener) {
        pendingRequest = true;
        this.requestCode = requestCode;
        this.permissions = permissions;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Only the ungranted permissions go to the system. For example, with CAMERA granted,
        // asking for CAMERA and RECORD_AUDIO sends RECORD_AUDIO alone.
        String[] ungranted = filterDenied(permissions);
        if (ungranted.length == 0) {
            return true;
        }
        requestPermission(ungranted, requestCode, dismissListener);
        pendingRequest = false;
        return false;
    }
    /**
     * Returns the permissions that are not currently granted, in input order; an empty input gives
     * an empty array.
     */
    public final String[] filterDenied(String[] permissions) {
        List<String> denied = new ArrayList<>();
        for(String permission : permissions) {
            // a permission whose check throws is not requested
            boolean result = true;
            try {
                result = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
            if(!result) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }
    /**
     * Casts the context to Activity, so the constructor must receive an Activity. The listener is
     * kept for the next rationale dialog only.
     */
    public final void requestPermission(String[] permissions, int requestCode, DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }
    /**
     * onGranted fires only when there is at least one result and every result is granted. For each
     * denial, the permission is collected only if the system would not show a rationale again.
     * Denials that can still be asked again produce no callback here, and an empty grantResults
     * array produces nothing at all.
     */
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        pendingRequest = false;
        int countGranted = 0;
        StringBuilder deniedPermissions = new StringBuilder();
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                countGranted++;
            } else {
                final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i]);
                new StringBuilder("permission ").append(permissions[i]).append(" showRationale ").append(showRationale);
                if (!showRationale) {
                    deniedPermissions.append(permissions[i]); deniedPermissions.append(",");
                }
            }
        }
        if(grantResults.length != 0 && countGranted == grantResults.length) {
            callback.onGranted(requestCode, permissions);
        } else {
            if (deniedPermissions.length() > 0) {
                // split drops the trailing empty entry, so "a,b," becomes [a, b].
                showRationale(deniedPermissions.toString().split(","));
            }
        }
    }
    public final void showRationale(String[] permissions) {
        showRationaleDialog(permissions, null);
    }
    /**
     * Contacts permissions get one fixed message. Otherwise each permission's localized lowercase
     * name is appended with ", ", skipping names already in the text, and the last two characters
     * are removed to drop the trailing separator: names x and y give "x, y" inside the string
     * resource.
     */
    public final void showRationaleDialog(String[] permissions, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder dialogBuilder;
        // Only non-AppCompat contexts get the explicit light dialog style.
        if (context instanceof AppCompatActivity)
            dialogBuilder = new AlertDialog.Builder(context);
        else
            dialogBuilder = new AlertDialog.Builder(context, R.style.dialogLight);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(this::onRationaleCancelled);

        getClass().getSimpleName();
        new StringBuilder("permissions length = ").append(permissions.toString());
        if (Arrays.asList(permissions).contains(Manifest.permission.READ_CONTACTS) || Arrays.asList(permissions).contains(Manifest.permission.WRITE_CONTACTS)) {
            dialogBuilder.setMessage(context.getResources().getString(R.string.contacts_access_denied));
        } else {
            StringBuilder message = new StringBuilder();
            for (String permission : permissions) {
                String separator = ", ";
                String permissionDesc = context.getResources().getString(PermissionUtils.getPermissionNameRes(permission)).toLowerCase(Locale.getDefault());
                // Permissions that share one description appear once in the message.
                if (!message.toString().contains(permissionDesc)) {
                    message.append(permissionDesc); message.append(separator);
                }
            }
            message.deleteCharAt(message.length()-1);
            message.deleteCharAt(message.length()-1);
            dialogBuilder.setMessage(context.getResources().getString(R.string.andr_permissions_all, message));
        }
        dialogBuilder.setNeutralButton(R.string.location_fallback_settings, this::onSettingsClicked);
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The listener passed here wins, then the one stored by requestPermission. With neither,
        // touching outside may cancel the dialog, which reports onCancelled. Clearing the stored
        // listener afterwards limits it to a single dialog.
        if(dismissListener != null)
            dialog.setOnDismissListener(dismissListener);
        else if(this.dismissListener != null)
            dialog.setOnDismissListener(this.dismissListener);
        else
            dialog.setCanceledOnTouchOutside(true);
        this.dismissListener = null;
        dialog.show();
    }

    private void onRationaleCancelled(DialogInterface dialogInterface) {
        callback.onCancelled(requestCode);
    }

    /**
     * Opens this app's system details screen with request code 166, so the host activity sees the
     * return in onActivityResult under that code.
     */
    private void onSettingsClicked(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        ((Activity) context).startActivityForResult(intent, 166);
    }

    public interface PermissionCallback {
        void onGranted(int requestCode, String[] permissions);
        void onDenied(int requestCode);
        void onCancelled(int requestCode);
        /** The user came back from the app's settings screen opened from the rationale dialog. */
        void onReturnFromSettings(int requestCode);
    }
}
