package com.cysavik.ui.activity.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Arrays;

/**
 * Entry screen. With a stored auth token it goes straight to the main screen; without one it shows
 * the sign-in choices: phone (SMS code), e-mail, Facebook and VK. A social login that returns a
 * token goes on to the phone sign-in, which opens the account.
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
                startActivity(new Intent(SocialAuthActivity.this, PhoneAuthActivity.class));
            }

            @Override
            public void onError(VKError error) {
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
