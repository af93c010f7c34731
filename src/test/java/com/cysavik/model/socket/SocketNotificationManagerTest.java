package com.cysavik.model.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

/**
 * The user socket as the app joins it. Online status and last seen, asked over it; and a
 * message frame pushed to the other member of a chat.
 */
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
        for (int i = 0; i < 400 && !asked; i++) {
            asked = sockets.requestUserStatuses(me, friend);
            if (!asked) Thread.sleep(50);
        }
        assertTrue("user socket connected", asked);
        for (int i = 0; i < 400 && sink.names.get() == null; i++) Thread.sleep(50);

        Map<Long, String> names = sink.names.get();
        assertNotNull(names);
        assertEquals("true", names.get(me));
        // not connected: the last-seen time in milliseconds
        long lastSeen = Long.parseLong(names.get(friend));
        assertTrue(Math.abs(System.currentTimeMillis() - lastSeen) < 60_000);
    }

    /**
     * A message another user posts arrives as a {"message":…} frame and is stored locally at once
     * (no chat sync); an AR message so, with its AR object.
     */
    @Test
    public void arMessageFrameOnTheUserSocketIsStoredLocally() throws Exception {
        StubServer server = TestServer.get();
        String alice = server.signInByPhone("+447000200001");
        String bob = server.signInByPhone("+447000200002");
        long bobId = server.userIdOf(bob);
        // Bob's device: his session stored, the app comes to the foreground, the socket opens
        TinyDbWrap.getInstance().setAuthToken(bob);
        TinyDbWrap.getInstance().setUserId(bobId);
        SocketNotificationManager sockets = CysavikApp.getInstance().appModel;
        sockets.onBecameForeground();
        waitFor(() -> sockets.systemSocketConnected);

        // Alice (her token for these calls) sends him an AR message
        TinyDbWrap.getInstance().setAuthToken(alice);
        Chat chat = ApiService.getInstance().createTwosomeChat(bobId);
        ChatARObject arObject = new ChatARObject(System.nanoTime() % 1000000000L);
        arObject.setText("look up");
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(java.util.Arrays.asList("shy_hi"));
        arObject.addNonSafeArModel(model);
        arObject.__setDaoSession(CacheDatabase2.getCallbacks());
        String id = ApiService.getInstance().postArToChat(chat.getId(), arObject, null, System.currentTimeMillis())
                .get("id").getAsString();
        TinyDbWrap.getInstance().setAuthToken(bob);

        waitFor(() -> stored(id) != null);
        Message message = stored(id);
        assertEquals("ar", message.getType());
        assertEquals("look up", message.getAr_object().getText());
        assertEquals(chat.getId(), message.getChat());
        assertEquals(server.userIdOf(alice), (long) message.getOwner_rel_id());
    }

    private static Message stored(String id) {
        return CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Id.eq(id)).unique();
    }

    /** Background threads do the work: waits up to twenty seconds for the condition. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }
}
