package com.cysavik.ui.activity.signin;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The launcher offers the sign-in ways, Facebook and VK tokens sign in, and a signed-in user passes straight on. */
@RunWith(RobolectricTestRunner.class)
public class SocialAuthActivityTest {

    /** The token is also held in memory beyond one test's preferences: start signed out. */
    @Before
    public void signOut() {
        TinyDbWrap.getInstance().clearAll();
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherRoutesToPhoneAndEmailSignIn() {
        Activity activity = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
        activity.findViewById(R.id.phone_auth).performClick();
        assertEquals(PhoneAuthActivity.class.getName(), next(activity));
        activity.findViewById(R.id.email_auth).performClick();
        assertEquals(EmailAuthActivity.class.getName(), next(activity));
    }

    @Test
    public void signedInUserSkipsTheLauncher() {
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+12025550101"));
        Activity activity = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
        assertEquals(NavigationActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    /** Taps a social button on the launcher and hands back the SDK's login result with the token. */
    private static SocialAuthActivity socialLogin(int button, int requestCode, String token) {
        TinyDbWrap.getInstance().clearAll();
        SocialAuthActivity activity = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
        activity.findViewById(button).performClick();
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
        return activity;
    }

    @Test
    public void facebookAndVkTokensSignInARefusedOneDoesNot() {
        StubServer server = TestServer.get();
        long[] users = new long[2];
        // the SDKs' login request codes: Facebook's 0xface, VK's authorization 10485
        int[][] logins = {{R.id.facebook_auth, 0xface}, {R.id.vk_auth, 10485}};
        for (int i = 0; i < 2; i++) {
            SocialAuthActivity activity = socialLogin(logins[i][0], logins[i][1], "token-of-ann-" + i);
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(PrepareUserActivity.class.getName(), next(activity));
            users[i] = TinyDbWrap.getInstance().getUserId();
            assertEquals(users[i], server.userIdOf(TinyDbWrap.getInstance().getAuthToken(false)));
        }
        assertNotEquals(users[0], users[1]);

        SocialAuthActivity refused = socialLogin(R.id.facebook_auth, 0xface, " ");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertEquals("", TinyDbWrap.getInstance().getAuthToken(false));
    }
}
