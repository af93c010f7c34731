package com.cysavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.cysavik.TestServer;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.GeneralSettingsActivity;
import com.cysavik.ui.activity.signin.SocialAuthActivity;
import com.cysavik.util.AppState;
import com.cysavik.util.contacts.AddressBook;
import com.cysavik.util.contacts.ContactSyncer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import stubserver.StubServer;

/**
 * Sign-out: every path ends in System.exit, which a test-only security manager turns into
 * an error (recording the status) so the test JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** What System.exit turns into here: an Error, so the app's catch of exceptions lets it pass. */
    private static final class ProcessExit extends Error {
        ProcessExit(int status) {
            super("exit " + status);
        }
    }

    private static volatile Integer exitStatus;
    private SecurityManager previous;
    private StubServer server;
    private String token;

    @Before
    public void signIn() {
        server = TestServer.get();
        token = TestServer.signIn("+15550006006");
        FollowedUserRepository.getInstance().getUserSelf().blockingFirst();
        AccountManager.get(CysavikApp.getInstance()).addAccountExplicitly(
                new Account("me", "com.cysavik.messenger"), null, null);
        exitStatus = null;
        previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new ProcessExit(status);
            }
        });
    }

    @After
    public void restore() throws ReflectiveOperationException {
        System.setSecurityManager(previous);
        // the screen tracker is one per process and saw this test's screens resumed: the next
        // test's app start makes its own, as a new process would
        java.lang.reflect.Field tracker = AppState.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    private static GeneralSettingsActivity openSettings() {
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The session is over: exit asked, token wiped, account gone, pools stopped. */
    private static void assertSignedOut() throws InterruptedException {
        for (int i = 0; i < 1000 && exitStatus == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        assertEquals("", TinyDbWrap.getInstance().getAuthToken(false));
        assertEquals(0, AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger").length);
        assertNull(CysavikApp.getInstance().getCommonPool());
    }

    /** In the foreground the sign-in screen is started afresh, and it offers the sign-in. */
    private static void assertSignInShown() {
        Intent next = shadowOf(CysavikApp.getInstance()).getNextStartedActivity();
        assertEquals(SocialAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        SocialAuthActivity signIn = Robolectric.buildActivity(SocialAuthActivity.class, next).setup().get();
        assertFalse(signIn.isFinishing());
        assertNotNull(signIn.findViewById(R.id.phone_auth));
    }

    /** The user presses "Log out" in the settings and confirms. */
    @Test
    public void logOutRowEndsTheSession() throws Exception {
        GeneralSettingsActivity activity = openSettings();
        activity.findViewById(R.id.log_out).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ProcessExit expected) {
            // System.exit reached on the main thread
        }
        assertSignedOut();
        assertSignInShown();
    }

    /** The server has revoked the session: the next call the app makes answers AuthenticationFailed. */
    @Test
    public void revokedTokenEndsTheSession() throws Exception {
        GeneralSettingsActivity activity = openSettings();
        server.revoke(token);
        activity.findViewById(R.id.suggest_option_layout).performClick();
        assertSignedOut();
        assertSignInShown();
    }

    /** The stored user id has no user row (wrong session data): the contact sync, run in the
     *  background, ends the session, and no screen is started. */
    @Test
    public void wrongSessionDataEndsTheSessionInTheBackground() throws Exception {
        CacheDatabase2.getCallbacks().getUserDao().deleteByKey(server.userIdOf(token));
        AddressBook.install().add(1, "Ann", 1000, "+1 202 555 0601");
        ContactSyncer.SyncerHolder.getInstance().getPhoneContacts(false);
        assertSignedOut();
        assertNull(shadowOf(CysavikApp.getInstance()).getNextStartedActivity());
    }
}
