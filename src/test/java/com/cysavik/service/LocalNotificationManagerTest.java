package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {

    private static final int ENGAGED_ID = 1233436;
    private TimeZone savedZone;
    private NotificationManager nm;
    private TinyDbWrap db;

    /** A signed-in user past the first sessions, with no wall post and no engaged reminder yet. */
    @Before
    public void engagedUser() {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+15550009009");
        db = TinyDbWrap.getInstance();
        db.setAuthToken(token);
        db.setUserId(server.userIdOf(token));
        db.putInt("jfjjsksdr543", 6);
        db.remove("ljlkjgrgngsskvhk");
        savedZone = TimeZone.getDefault();
        nm = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Moves the default time zone so that it is 19:xx now, inside the evening window. */
    private void evening() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        TimeZone.setDefault(new SimpleTimeZone(((19 - utc.get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12) * 3600000, "evening"));
        nm.cancelAll();
    }

    /** Runs one pass of the worker on its own thread: the pass ends when the thread goes to sleep. */
    private void onePass() throws InterruptedException {
        LocalNotificationManager worker = new LocalNotificationManager(CysavikApp.getInstance());
        Thread thread = new Thread(worker);
        thread.start();
        for (int i = 0; i < 1000 && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(20);
        }
        worker.stopped = true;
        thread.interrupt();
    }

    /** In the evening an engaged user with no wall post is reminded once. */
    @Test
    public void eveningPassRemindsEngagedUser() throws Exception {
        db.putBoolean("mfgjahsdvfhsmne", false);
        evening();
        onePass();
        Notification shown = shadowOf(nm).getNotification(ENGAGED_ID);
        assertEquals(CysavikApp.getInstance().getString(R.string.engaged3),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(db.getBoolean("mfgjahsdvfhsmne", false));
    }

    /** A reminder already shown is not shown again. */
    @Test
    public void reminderIsShownOnlyOnce() throws Exception {
        db.putBoolean("mfgjahsdvfhsmne", true);
        evening();
        onePass();
        assertNull(shadowOf(nm).getNotification(ENGAGED_ID));
    }
}
