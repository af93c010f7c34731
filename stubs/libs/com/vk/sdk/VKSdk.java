// Stand-in for the VK Android SDK (com.vk.sdk): sign-in SDK; nobody is ever logged in, login opens nothing, no result is consumed.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class VKSdk {
    private static volatile VKSdk instance;

    private VKSdk() {
    }

    public static synchronized VKSdk initialize(Context applicationContext) {
        if (instance == null) {
            instance = new VKSdk();
        }
        return instance;
    }

    public static boolean isLoggedIn() {
        return false;
    }

    public static void login(Activity activity, String... scope) {
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        return false;
    }
}
