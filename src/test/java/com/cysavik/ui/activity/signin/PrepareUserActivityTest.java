package com.cysavik.ui.activity.signin;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A new account names itself before entering the app. */
@RunWith(RobolectricTestRunner.class)
public class PrepareUserActivityTest {

    private long id;

    @Before
    public void signIn() {
        StubServer server = TestServer.get();
        TinyDbWrap.getInstance().clearAll();
        String token = server.signInByPhone("+12025550160");
        TinyDbWrap.getInstance().setAuthToken(token);
        id = server.userIdOf(token);
        TinyDbWrap.getInstance().setUserId(id);
    }

    @Test
    public void savesTheNameAndEntersTheApp() throws Exception {
        PrepareUserActivity activity = Robolectric.buildActivity(PrepareUserActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.name)).setText("  Eve Stone ");
        activity.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(NavigationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Eve Stone", ApiService.getInstance().getUser(id).getFull_name());
    }

    @Test
    public void emptyNameIsRefused() {
        PrepareUserActivity activity = Robolectric.buildActivity(PrepareUserActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        ((TextView) activity.findViewById(R.id.name)).setText("   ");
        activity.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
