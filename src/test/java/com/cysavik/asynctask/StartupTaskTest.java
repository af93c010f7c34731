package com.cysavik.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {

    private TinyDbWrap db;

    @Before
    public void signIn() {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+15550004004");
        db = TinyDbWrap.getInstance();
        db.setAuthToken(token);
        db.setUserId(server.userIdOf(token));
    }

    /** Device info goes to the server once, and the first-open milestone is recorded. */
    @Test
    public void startupRegistersDeviceInfoAndMilestone() throws Exception {
        new StartupTask(null).run();
        for (int i = 0; i < 400 && db.getInt("asd243fdb34g5aoskcre419", 0) != 815; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(815, db.getInt("asd243fdb34g5aoskcre419", 0));
        // no first-open time stored: the whole epoch counts, the 13-day bracket
        assertEquals(13, db.getInt("sg9h45gjbfdsa283kksd", 0));
    }

    /** The settings fetch records its time; non-positive version values keep the stored ones. */
    @Test
    public void settingsFetchRecordsItsTime() throws Exception {
        db.putInt("ggfdzjkssknvdks", 7);
        new UserInfoTask(null).execute();
        for (int i = 0; i < 400 && db.getLong("uuyrthd43jfkkkkfdhdg", 0L) == 0L; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(0L, db.getLong("uuyrthd43jfkkkkfdhdg", 0L));
        assertEquals(7, db.getInt("ggfdzjkssknvdks", 0));
    }

    /** A referral id that is not a number is dropped instead of followed. */
    @Test
    public void nonNumericReferralIsCleared() {
        db.putString("gfftershkvb", "abc");
        StartupTask.openPendingChat(new WeakReference<>(null));
        assertEquals("", db.getString("gfftershkvb", ""));
    }
}
