package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.popup.DeprecatedPopup;
import com.cysavik.ui.view.popup.UpdatePopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void signIn() {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550008008");
    }

    private static MainActivity start(Intent intent) {
        intent.setClass(CysavikApp.getInstance(), NavigationActivity.class);
        MainActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Text shared from another app makes the main screen open the forward screen. */
    @Test
    public void sharedTextOpensForwardScreen() {
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForwardMessageActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The message action of a new-follower notification is routed and clears that notification. */
    @Test
    public void notificationActionClearsItsNotification() {
        NotificationManager nm = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1002, new Notification());
        start(new Intent("sd87f58784tge8g32rg").putExtra("jqoievnzmnka", 5L));
        assertNull(shadowOf(nm).getNotification(1002));
    }

    /** The OneLink deep link, with further parameters after the user id, opens that user's profile. */
    @Test
    public void oneLinkWithFurtherParametersOpensTheUsersProfile() throws Exception {
        StubServer server = TestServer.get();
        long him = server.userIdOf(server.signInByPhone("+15550008010"));
        com.cysavik.cache.CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(com.cysavik.api.ApiService.getInstance().getUser(him));
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://links.example/ONELINK_ID?pid=" + him + "&c=invite")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the profile opens 200 ms after the start
        Intent profile = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && ProfileActivity.class.getName().equals(next.getComponent().getClassName())) profile = next;
        }
        org.junit.Assert.assertNotNull("the profile opens", profile);
        assertEquals(him, profile.getLongExtra("jqoievnzmnka", 0));
    }

    /** The version gates from the settings choose the update or the deprecated popup. */
    @Test
    public void versionGatesChoosePopup() {
        TinyDbWrap.getInstance().putInt("ggfdzjkssknvdks", 0);
        TinyDbWrap.getInstance().putInt("kzlvkpprivzlwdd", 815);
        TinyDbWrap.getInstance().putLong("sdurvmalogwo", 0L);
        assertTrue(start(new Intent()).mCurrentPopup instanceof UpdatePopup);
        TinyDbWrap.getInstance().putInt("ggfdzjkssknvdks", 815);
        assertTrue(start(new Intent()).mCurrentPopup instanceof DeprecatedPopup);
    }

    /**
     * a newer build the server's settings name reaches the app's start; on the next return
     * to the main screen the update popup shows its message (its content animates as one layout).
     */
    @Test
    public void serverBuildNumbersShowTheUpdatePopup() throws Exception {
        // no build numbers stored yet and no settings fetched (the preferences outlive a test)
        TinyDbWrap.getInstance().putInt("ggfdzjkssknvdks", 0);
        TinyDbWrap.getInstance().putInt("kzlvkpprivzlwdd", 0);
        TinyDbWrap.getInstance().putLong("uuyrthd43jfkkkkfdhdg", 0L);
        TinyDbWrap.getInstance().putLong("sdurvmalogwo", 0L);
        TestServer.get().setBuildNumbers(0, 815);
        try {
            ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
            for (int i = 0; i < 200 && !(controller.get().mCurrentPopup instanceof UpdatePopup); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(controller.get().mCurrentPopup instanceof UpdatePopup);
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // the update popup's own window, not whichever popup came up last
            java.lang.reflect.Field window = UpdatePopup.class.getDeclaredField("popup");
            window.setAccessible(true);
            PopupWindow shown = (PopupWindow) window.get(controller.get().mCurrentPopup);
            assertTrue(shown.isShowing());
            ViewGroup content = (ViewGroup) shown.getContentView();
            TextView message = content.findViewById(R.id.text);
            assertEquals(CysavikApp.getInstance().getString(R.string.update_popup_text), message.getText().toString());
            assertTrue("the popup animates its first child as a layout", content.getChildAt(0) instanceof ViewGroup);
        } finally {
            TestServer.get().setBuildNumbers(0, 0);
        }
    }
}
