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
import android.content.ISyncAdapter;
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
import com.cysavik.ui.activity.signin.PhoneAuthActivityTest;
import com.cysavik.ui.activity.signin.SocialAuthActivity;
import com.cysavik.util.contacts.AddressBook;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import stubserver.StubServer;

/**
 * The signed-out test runs first, while nothing of a signed-in app is at work in this JVM: signing out under a
 * signed-in test's app (its loads go on after that test) gets them refused, and the app's sign-out ends the JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    /** With a signed-in user, the app's account is added with an hourly contacts sync and handed back. */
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
    public void accountWithoutAUserOpensSignInAndIsNotAdded() {
        TestServer.get(); // the server setting, before the later tests' apps start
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

    /**
     * The system's part of a requested sync: while the account is syncable for contacts, it binds the sync
     * adapter that the manifest declares for the account type and authority, and starts the sync.
     */
    private static void runRequestedSync(Account account) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        assertEquals("a sync is asked for", 1, status.syncRequests);
        assertTrue(ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0);
        PackageManager pm = CysavikApp.getInstance().getPackageManager();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(CysavikApp.getInstance().getPackageName());
        int run = 0;
        for (ResolveInfo info : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter")) {
                while (xml.next() != XmlResourceParser.START_TAG) {
                    // to <sync-adapter>
                }
                String ns = "http://schemas.android.com/apk/res/android";
                if (!account.type.equals(xml.getAttributeValue(ns, "accountType"))
                        || !ContactsContract.AUTHORITY.equals(xml.getAttributeValue(ns, "contentAuthority"))) continue;
                Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class)).create().get();
                ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the system calls
                ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(null, ContactsContract.AUTHORITY, account, status.syncExtras);
                run++;
            }
        }
        assertEquals("one sync adapter serves the account", 1, run);
    }

    /**
     * On the main screen with contacts allowed, the app's account is added through AuthenticatorActivity;
     * once the contacts were read (the invite screen's list) it may sync, and a person added to the phonebook
     * then reaches the server's users/phonebook/ through the account's sync adapter.
     */
    @Test
    @Config(shadows = SystemAccountManager.class)
    public void mainScreenAddsTheAccountThroughTheAuthenticator() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+12025550651");
        long me = server.userIdOf(token);
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(me));
        AddressBook book = AddressBook.install().add(1, "Ann", 1000, "+12025550652");
        shadowOf(CysavikApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCOUNT_MANAGER);

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(AuthenticatorActivity.class, next).setup();
        Account[] accounts = AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger");
        assertEquals("Cysavik", accounts[0].name);

        Robolectric.buildActivity(com.cysavik.ui.activity.invite.InviteActivity.class).setup();
        PhoneAuthActivityTest.waitFor(() -> ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY) > 0);
        book.add(2, "Bob", System.currentTimeMillis() + 60000, "+12025550653");
        CysavikApp.getInstance().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        runRequestedSync(accounts[0]);
        PhoneAuthActivityTest.waitFor(() -> server.phonebookOf(me).contains("+12025550653"));
    }
}
