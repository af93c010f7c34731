package com.cysavik.receiver;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The install referrer broadcast keeps the app's own referrer parameter; the main screen follows him and opens his chat. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /** The app's preferences outlive one test in memory: start from none. */
    @Before
    public void clearPreferences() {
        TinyDbWrap.getInstance().clearAll();
    }

    private static String deliver(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (referrer != null) intent.putExtra("referrer", referrer);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return TinyDbWrap.getInstance().getString("gfftershkvb", "");
    }

    @Test
    public void keepsTheInnerReferrerFromTheInstallBroadcast() {
        assertEquals("user42", deliver("utm_source=ads&inner_cysavik_referrer=user42&utm_medium=x"));
    }

    @Test
    public void ignoresReferrersWithoutTheInnerParameter() {
        assertEquals("", deliver("utm_source=ads&utm_medium=x"));
        assertEquals("", deliver(null));
    }

    /** The app's parameter with no value after it is kept as an empty referrer. */
    @Test
    public void keepsAnEmptyInnerReferrerWhenItHasNoValue() {
        assertEquals("", deliver("utm_source=ads&inner_cysavik_referrer"));
    }

    @Test
    public void referredUserFollowsHisFriendAndLandsInHisChat() throws Exception {
        StubServer server = TestServer.get();
        long friend = server.userIdOf(server.signInByPhone("+12025550656"));
        long me = server.userIdOf(TestServer.signIn("+12025550657"));
        deliver("utm_source=invite&inner_cysavik_referrer=" + friend);

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Intent[] chat = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && ChatActivity.class.getName().equals(started.getComponent().getClassName())) chat[0] = started;
            return chat[0] != null;
        });
        assertEquals((long) ApiService.getInstance().createTwosomeChat(friend).getId(), chat[0].getLongExtra("rtjkdjhsfh", -1));
        boolean follows = false;
        for (User user : ApiService.getInstance().getUserFollowing(me)) follows |= user.getId() == friend;
        assertTrue(follows);
    }
}
