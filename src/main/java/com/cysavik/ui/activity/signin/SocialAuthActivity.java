package com.cysavik.ui.activity.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cysavik.api.ApiService;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.signin.RegistrationTasks;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.MessageHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Arrays;

/**
 * Entry screen. With a stored auth token it goes straight to the main screen; without one it shows
 * the sign-in choices: phone (SMS code), e-mail, Facebook and VK. A social login's token signs in
 * on the server, and its session is stored as the phone and e-mail sign-ins store theirs.
 */
public class SocialAuthActivity extends AppCompatActivity {

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false).isEmpty()) {
            startActivity(new Intent(this, NavigationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_social_auth);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                signIn("facebook", result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        findViewById(R.id.phone_auth).setOnClickListener(v -> startActivity(new Intent(this, PhoneAuthActivity.class)));
        findViewById(R.id.email_auth).setOnClickListener(v -> startActivity(new Intent(this, EmailAuthActivity.class)));
        findViewById(R.id.facebook_auth).setOnClickListener(v ->
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends")));
        findViewById(R.id.vk_auth).setOnClickListener(v -> VKSdk.login(this, "friends"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                signIn("vk", res.accessToken);
            }

            @Override
            public void onError(VKError error) {
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Signs in on the server with a social network's token; a refused token keeps the user here. */
    private void signIn(String socialNet, String accessToken) {
        CysavikApp.getInstance().getCommonPool().execute(() -> {
            AuthSession session = null;
            try {
                session = new Gson().fromJson(ApiService.getInstance().loginWithSocial(socialNet, accessToken), AuthSession.class);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
            final AuthSession result = session;
            runOnUiThread(() -> onSignedIn(result));
        });
    }

    private void onSignedIn(AuthSession session) {
        if (isFinishing()) {
            return;
        }
        if (session != null && session.isValid()) {
            RegistrationTasks.startSession(this, session);
        } else {
            MessageHelper.showSomethingWrong();
        }
    }
}
