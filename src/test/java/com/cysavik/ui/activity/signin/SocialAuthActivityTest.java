package com.cysavik.ui.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the launcher offers the sign-in ways, and a signed-in user passes straight on. */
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
}
