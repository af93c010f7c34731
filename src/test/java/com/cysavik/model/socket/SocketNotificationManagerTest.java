package com.cysavik.model.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

/** Job 21: online status and last seen, asked over the user socket. */
@RunWith(RobolectricTestRunner.class)
public class SocketNotificationManagerTest {

    public static final class StatusSink {
        final AtomicReference<Map<Long, String>> names = new AtomicReference<>();

        public void onEvent(Event.ChatNamesEvent event) {
            names.set(event.getNames());
        }
    }

    private final StatusSink sink = new StatusSink();

    @After
    public void unregister() {
        EventBus.getDefault().unregister(sink);
    }

    @Test
    public void connectedUserIsOnlineOthersShowLastSeen() throws Exception {
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+1563" + (System.nanoTime() % 10000000));
        long me = server.userIdOf(token);
        long friend = server.userIdOf(server.signInByPhone("+1564" + (System.nanoTime() % 10000000)));
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(me);
        EventBus.getDefault().register(sink);

        SocketNotificationManager sockets = CysavikApp.getInstance().getAppModel();
        sockets.onBecameForeground();
        boolean asked = false;
        for (int i = 0; i < 100 && !asked; i++) {
            asked = sockets.requestUserStatuses(me, friend);
            if (!asked) Thread.sleep(50);
        }
        assertTrue("user socket connected", asked);
        for (int i = 0; i < 100 && sink.names.get() == null; i++) Thread.sleep(50);

        Map<Long, String> names = sink.names.get();
        assertNotNull(names);
        assertEquals("true", names.get(me));
        // not connected: the last-seen time in milliseconds
        long lastSeen = Long.parseLong(names.get(friend));
        assertTrue(Math.abs(System.currentTimeMillis() - lastSeen) < 60_000);
    }
}
