package com.cysavik.service.messaging;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.cysavik.TestServer;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Before
    public void signIn() {
        com.cysavik.app.DelayedStartup.await();
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+15550005005"));
    }

    private static Bundle followerPush(long userId) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "new_follower");
        bundle.putString("user", "{\"id\":" + userId + ",\"username\":\"ann\"}");
        return bundle;
    }

    /** Hands the push to the service and waits until the user is cached or the handler's pool is idle. */
    private static User deliver(Bundle push, long userId) throws InterruptedException {
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push));
        ThreadPoolExecutor pool = service.pushHandler.executor;
        User user = null;
        for (int i = 0; i < 400 && user == null; i++) {
            Thread.sleep(20);
            user = CacheDatabase2.getCallbacks().getUserDao().load(userId);
            if (pool.getQueue().isEmpty() && pool.getActiveCount() == 0) {
                break;
            }
        }
        return CacheDatabase2.getCallbacks().getUserDao().load(userId);
    }

    /** A new-follower push reaches the handler through the app's service and caches the user. */
    @Test
    public void newFollowerPushCachesUser() throws Exception {
        assertNotNull(deliver(followerPush(77L), 77L));
    }

    /** An uninstall-tracking push stops in the service and never reaches the handler. */
    @Test
    public void uninstallTrackingPushIsDropped() throws Exception {
        Bundle push = followerPush(78L);
        push.putString("af-uinstall-tracking", "true");
        assertNull(deliver(push, 78L));
    }
}
