package com.dalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.dalromex.consts.Consts;
import com.dalromex.core.AppRTCClient;
import com.dalromex.core.RTCSession;
import com.dalromex.service.CallService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallSessionManagerTest {

    private final OkHttpClient client = new OkHttpClient();
    private WebSocket userSocket;
    private WebSocket roomSocket;

    @After
    public void tearDown() {
        if (userSocket != null) userSocket.close(1000, null);
        if (roomSocket != null) roomSocket.close(1000, null);
        CallSessionManager.getInstance().closeCurrentSession(false, null);
    }

    /** The other person's socket, as their own app would open it; frames land in the queue. */
    private WebSocket open(String path, String token, BlockingQueue<JsonObject> frames) {
        String url = System.getProperty("cysavik.server").replaceFirst("^http", "ws").replaceAll("/$", "") + path;
        return client.newWebSocket(new Request.Builder().url(url).header("Authorization", "Token " + token).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(new JsonParser().parse(text).getAsJsonObject());
                    }
                });
    }

    private static JsonObject next(BlockingQueue<JsonObject> frames, String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        JsonObject f;
        while ((f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.equals(f.get("type").getAsString())) return f;
        }
        throw new AssertionError("no " + type + " frame");
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void outgoingCallRingsCalleeConnectsOnAcceptAndSaysByeOnHangUp() throws Exception {
        StubServer server = TestServer.get();
        String myToken = server.signInByPhone("+15550004301");
        String hisToken = server.signInByPhone("+15550004302");
        long me = server.userIdOf(myToken);
        long him = server.userIdOf(hisToken);
        TinyDbWrap.getInstance().setAuthToken(myToken);
        TinyDbWrap.getInstance().setUserId(me);
        long chatId = ApiService.getInstance().createTwosomeChat(him).getId();

        BlockingQueue<JsonObject> hisUserFrames = new LinkedBlockingQueue<>();
        userSocket = open("/ws/1.0/user/", hisToken, hisUserFrames);
        next(hisUserFrames, "info");
        Robolectric.buildService(CallService.class).create();

        CallSessionManager manager = CallSessionManager.getInstance();
        manager.startCall(new CallSessionManager.CallParams(chatId, me, Consts.CallDirectionType.OUTGOING,
                Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, Collections.singletonList(new User(him)), System.currentTimeMillis()));

        JsonObject ring = next(hisUserFrames, "call");
        assertEquals(chatId, ring.get("chat_id").getAsLong());
        assertEquals(me, ring.get("user_id").getAsLong());
        assertEquals("audio", ring.get("call_type").getAsString());
        assertTrue(manager.existSession());
        assertFalse(manager.isCalling());

        BlockingQueue<JsonObject> roomFrames = new LinkedBlockingQueue<>();
        roomSocket = open("/ws/1.0/call_chat/" + chatId + "/", hisToken, roomFrames);
        roomSocket.send("{\"type\":\"join\",\"direction\":\"incoming\"}");
        roomSocket.send("{\"type\":\"accept\"}");
        waitFor(manager::isCalling);
        waitFor(manager::getOpponentOnline);

        manager.closeCurrentSession(false, null);
        JsonObject bye = next(roomFrames, "bye");
        assertEquals(me, bye.get("user_id").getAsLong());
        assertEquals(RTCSession.REASON_HANG_UP, bye.get("reason").getAsInt());
        waitFor(() -> !manager.existSession());
    }

    @Test
    public void callToOfflineUserIsRefusedAndEmptyOpponentListStartsNothing() throws Exception {
        StubServer server = TestServer.get();
        String myToken = server.signInByPhone("+15550004303");
        long me = server.userIdOf(myToken);
        long him = server.userIdOf(server.signInByPhone("+15550004304"));
        TinyDbWrap.getInstance().setAuthToken(myToken);
        TinyDbWrap.getInstance().setUserId(me);
        long chatId = ApiService.getInstance().createTwosomeChat(him).getId();

        CallSessionManager.CallParams params = new CallSessionManager.CallParams(chatId, me, Consts.CallDirectionType.OUTGOING,
                Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, Collections.singletonList(new User(him)), System.currentTimeMillis());
        BlockingQueue<Integer> reasons = new LinkedBlockingQueue<>();
        RTCSession session = RTCSession.initSession(params, new AppRTCClient.RoomConnectionParameters("voip0.callserver.example",
                        "/ws/1.0/call_chat/", "8710", String.valueOf(chatId), me, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, false),
                CallUtils.getPeerConnectionParameters(false), null, org.robolectric.RuntimeEnvironment.getApplication(), null);
        session.setRTCSessionConnectionCallbacks((com.dalromex.core.RTCSessionConnectionCallbacks) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{com.dalromex.core.RTCSessionConnectionCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSessionClosed")) reasons.add((Integer) args[2]);
                    return null;
                }));
        Integer reason = reasons.poll(20, TimeUnit.SECONDS);
        session.destroy();
        assertNotNull(reason);
        assertEquals(RTCSession.REASON_USER_OFFLINE, reason.intValue());

        // the start the pool runs for startCall: no opponent, no session
        java.lang.reflect.Method start = CallSessionManager.class.getDeclaredMethod("syncStartCall", CallSessionManager.CallParams.class);
        start.setAccessible(true);
        assertFalse((Boolean) start.invoke(CallSessionManager.getInstance(), new CallSessionManager.CallParams(chatId, me,
                Consts.CallDirectionType.OUTGOING, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, Collections.emptyList(), 0L)));
        assertFalse(CallSessionManager.getInstance().existSession());
    }
}
