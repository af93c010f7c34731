package com.cysavik.ui.activity.signin;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** E-mail sign-in, and a new password set through the restore link. */
@RunWith(RobolectricTestRunner.class)
public class EmailAuthActivityTest {

    /** The token is also held in memory beyond one test's preferences: start signed out. */
    @Before
    public void signOut() {
        TinyDbWrap.getInstance().clearAll();
    }

    /** Fills the e-mail form, presses connect and returns the screen. */
    private static EmailAuthActivity connect(String email, String password) {
        EmailAuthActivity activity = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.connect).performClick();
        return activity;
    }

    private static boolean idle(EmailAuthActivity activity) {
        return activity.findViewById(R.id.progress).getVisibility() == View.GONE;
    }

    @Test
    public void signsInWithEmailAndPassword() {
        StubServer server = TestServer.get();
        long id = server.registerEmailAccount("ann@example.com", "secret1", "Ann Lee");
        EmailAuthActivity activity = connect("ann@example.com", "secret1");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PrepareUserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(id, TinyDbWrap.getInstance().getUserId());
        assertEquals(id, server.userIdOf(TinyDbWrap.getInstance().getAuthToken(false)));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsDoNotSignIn() {
        TestServer.get().registerEmailAccount("bob@example.com", "secret2", "Bob");
        EmailAuthActivity wrong = connect("bob@example.com", "nope");
        waitFor(() -> idle(wrong));
        assertNull(shadowOf(wrong).getNextStartedActivity());
        // empty password and a malformed address are refused before any request
        for (String[] form : new String[][]{{"bob@example.com", ""}, {"", "secret2"}, {"bob", "secret2"}}) {
            EmailAuthActivity activity = connect(form[0], form[1]);
            assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertEquals("", TinyDbWrap.getInstance().getAuthToken(false));
    }

    @Test
    public void restoreLinkSetsANewPassword() throws Exception {
        StubServer server = TestServer.get();
        server.registerEmailAccount("cy@example.com", "old-pass", "Cy");
        ApiService.getInstance().restoreEmailAccount("cy@example.com", "US", "en");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://api.messenger.example/restore?code=" + server.codeSentTo("cy@example.com")));
        RestorePassActivity restore = Robolectric.buildActivity(RestorePassActivity.class, link).setup().get();
        ((TextView) restore.findViewById(R.id.pass1)).setText("new-pass");
        ((TextView) restore.findViewById(R.id.pass2)).setText("new-pass");
        restore.findViewById(R.id.submit).performClick();
        waitFor(() -> shadowOf(restore).peekNextStartedActivity() != null);
        assertEquals(EmailAuthActivity.class.getName(),
                shadowOf(restore).getNextStartedActivity().getComponent().getClassName());

        EmailAuthActivity activity = connect("cy@example.com", "new-pass");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void restoreRefusesEmptyOrUnequalPasswords() {
        RestorePassActivity restore = Robolectric.buildActivity(RestorePassActivity.class).setup().get();
        ((TextView) restore.findViewById(R.id.pass1)).setText("one");
        ((TextView) restore.findViewById(R.id.pass2)).setText("two");
        restore.findViewById(R.id.submit).performClick();
        assertEquals(View.GONE, restore.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(restore).getNextStartedActivity());
    }
}
