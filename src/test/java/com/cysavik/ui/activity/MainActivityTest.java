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

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.popup.DeprecatedPopup;
import com.cysavik.ui.view.popup.UpdatePopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    /** Job 3: text shared from another app makes the main screen open the forward screen. */
    @Test
    public void sharedTextOpensForwardScreen() {
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForwardMessageActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Job 2: the message action of a new-follower notification is routed and clears that notification. */
    @Test
    public void notificationActionClearsItsNotification() {
        NotificationManager nm = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1002, new Notification());
        start(new Intent("sd87f58784tge8g32rg").putExtra("jqoievnzmnka", 5L));
        assertNull(shadowOf(nm).getNotification(1002));
    }

    /** Job 5: the version gates from the settings choose the update or the deprecated popup. */
    @Test
    public void versionGatesChoosePopup() {
        TinyDbWrap.getInstance().putInt("ggfdzjkssknvdks", 0);
        TinyDbWrap.getInstance().putInt("kzlvkpprivzlwdd", 815);
        TinyDbWrap.getInstance().putLong("sdurvmalogwo", 0L);
        assertTrue(start(new Intent()).mCurrentPopup instanceof UpdatePopup);
        TinyDbWrap.getInstance().putInt("ggfdzjkssknvdks", 815);
        assertTrue(start(new Intent()).mCurrentPopup instanceof DeprecatedPopup);
    }

    /** Job 5 from job 4: build numbers the server's settings name reach the app's start, and the update is required. */
    @Test
    public void serverBuildNumbersRequireUpdate() throws InterruptedException {
        // no build numbers stored yet and no settings fetched (the preferences outlive a test)
        TinyDbWrap.getInstance().putInt("ggfdzjkssknvdks", 0);
        TinyDbWrap.getInstance().putInt("kzlvkpprivzlwdd", 0);
        TinyDbWrap.getInstance().putLong("uuyrthd43jfkkkkfdhdg", 0L);
        TestServer.get().setBuildNumbers(815, 815);
        try {
            MainActivity activity = start(new Intent());
            for (int i = 0; i < 200 && !(activity.mCurrentPopup instanceof DeprecatedPopup); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(activity.mCurrentPopup instanceof DeprecatedPopup);
        } finally {
            TestServer.get().setBuildNumbers(0, 0);
        }
    }
}
