package com.cysavik.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TencentPushReceiverTest {

    private static final String TOKEN_KEY = ";[poiuvbsdnkfd[g50";

    @Before
    public void signIn() {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        TinyDbWrap.getInstance().setAuthToken(server.signInByPhone("+15550006006"));
    }

    private static void broadcast(Intent intent) {
        CysavikApp.getInstance().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receiver the app registers sends a new push token to the server once. */
    @Test
    public void registrationTokenIsUploadedAndKept() throws Exception {
        broadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK")
                .putExtra("errorCode", 7).putExtra("token", "xg-bad"));
        broadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK")
                .putExtra("errorCode", 0).putExtra("token", "xg-1"));
        for (int i = 0; i < 400 && TinyDbWrap.getInstance().getString(TOKEN_KEY, "").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // the failed registration was dropped, the good one stored after the upload
        assertEquals("xg-1", TinyDbWrap.getInstance().getString(TOKEN_KEY, ""));
    }

    /** A Tencent text message goes to the same push handler as a Firebase one. */
    @Test
    public void textMessageReachesPushHandler() throws Exception {
        broadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .putExtra("content", "{\"type\":\"new_follower\",\"user\":\"{\\\"id\\\":91}\"}"));
        Object user = null;
        for (int i = 0; i < 400 && user == null; i++) {
            Thread.sleep(20);
            user = CacheDatabase2.getCallbacks().getUserDao().load(91L);
        }
        assertNotNull(user);
    }
}
