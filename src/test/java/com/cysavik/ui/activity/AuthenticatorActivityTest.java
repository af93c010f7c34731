package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.signin.SocialAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    /** Job 12: with a signed-in user, the app's account is added with an hourly contacts sync and handed back. */
    @Test
    public void signedInUserGetsTheAppsAccount() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+12025550650");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(token)));

        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.cysavik.messenger", result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(token, result.getStringExtra(AccountManager.KEY_AUTHTOKEN));

        Account[] accounts = AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger");
        assertEquals(1, accounts.length);
        assertEquals("Cysavik", accounts[0].name);
        // not syncable until the contacts permission is granted (the main screen switches it on)
        assertEquals(0, ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        assertEquals(3600, ContentResolver.getPeriodicSyncs(accounts[0], ContactsContract.AUTHORITY).get(0).period);
    }

    /** Without a signed-in user no account is added: the social sign-in is opened instead. */
    @Test
    public void withoutAUserSignInOpensAndNoAccountIsAdded() {
        com.cysavik.app.DelayedStartup.await();
        TinyDbWrap.getInstance().clearAll();
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(SocialAuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger").length);
    }
}
