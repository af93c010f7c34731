package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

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

    /**
     * The system's part of addAccount: it binds the authenticator service the manifest declares
     * for the account type and starts the activity the authenticator answers with.
     */
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            PackageManager pm = activity.getPackageManager();
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(activity.getPackageName());
            for (ResolveInfo info : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
                    while (xml.next() != XmlResourceParser.START_TAG) {
                        // to <account-authenticator>
                    }
                    if (!accountType.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) continue;
                    Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class)).create().get();
                    IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
                        @Override
                        public void onResult(Bundle result) {
                            // the authenticator's answer; the added account's result comes here too
                            if (result.containsKey(AccountManager.KEY_INTENT)) {
                                activity.startActivity(result.getParcelable(AccountManager.KEY_INTENT, Intent.class));
                            }
                        }

                        @Override
                        public void onRequestContinued() {
                        }

                        @Override
                        public void onError(int code, String message) {
                        }
                    }, accountType, authTokenType, requiredFeatures, options);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        }
    }

    /** Job 12: on the main screen with contacts allowed, the app's account is added through AuthenticatorActivity. */
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void mainScreenAddsTheAccountThroughTheAuthenticator() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+12025550651");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(token)));
        shadowOf(CysavikApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCOUNT_MANAGER);

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(AuthenticatorActivity.class, next).setup();
        Account[] accounts = AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger");
        assertEquals("Cysavik", accounts[0].name);
    }
}
