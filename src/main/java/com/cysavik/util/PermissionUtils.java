package com.cysavik.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;

/**
 * Runtime permission checks against the app context, and the words that name a permission in
 * the "please allow ..." dialogs.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(String permission) {
        return checkPermission(CysavikApp.getInstance(), permission);
    }

    public static boolean hasPermission(String permission) {
        return checkPermission(permission);
    }

    public static boolean isPermissionGranted(String permission) {
        return checkPermission(permission);
    }

    public static boolean hasPermissions(String... permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /** The word for the permission's group (camera, microphone, storage, location, contacts). */
    @StringRes
    public static int getPermissionNameRes(String permission) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            return R.string.permission_name_camera;
        }
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return R.string.permission_name_microphone;
        }
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            return R.string.permission_name_location;
        }
        if (Manifest.permission.READ_CONTACTS.equals(permission)
                || Manifest.permission.WRITE_CONTACTS.equals(permission)) {
            return R.string.permission_name_contacts;
        }
        return R.string.permission_name_storage;
    }

    /** Why the camera screen needs the camera and microphone. */
    public static String getRationale() {
        return CysavikApp.getInstance().getString(R.string.permission_mic_camera_text);
    }
}
