// Stand-in for the VK Android SDK (com.vk.sdk): sign-in SDK; nobody is ever logged in and login opens nothing; a result handed to the authorization's request code reaches the callback.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class VKSdk {
    /** The request code of the authorization activity. */
    private static final int AUTHORIZATION_REQUEST_CODE = 10485;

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

    /** An authorization result carries its token as "access_token"; a cancelled one carries nothing. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != AUTHORIZATION_REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(new com.vk.sdk.api.VKError(-102, "Authorization canceled"));
        } else {
            VKAccessToken accessToken = new VKAccessToken();
            accessToken.accessToken = token;
            accessToken.userId = data.getStringExtra("user_id");
            callback.onResult(accessToken);
        }
        return true;
    }
}
