// Stand-in for the Facebook Android SDK (com.facebook.login): no Facebook session exists here, so log-out has nothing to end and the login opens nothing; a result handed to the login's request code reaches the registered callback.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class LoginManager {
    /** The request code of the SDK's login activity (0xface, as the SDK has it). */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static volatile LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void logOut() {
    }

    /** Nobody can log in to Facebook here: the login opens nothing and no result comes back. */
    public void logInWithReadPermissions(android.app.Activity activity, java.util.Collection<String> permissions) {
    }

    /** A login result carries its token as "access_token"; a cancelled one carries nothing. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (token == null) {
                callback.onError(new FacebookException("Login result without an access token"));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            }
            return true;
        });
    }
}
