package com.dalromex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.dalromex.consts.Consts;
import com.dalromex.service.CallService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubserver.StubServer;

/**
 * A call between me (signed in on the app) and him (online on his user socket), in one twosome
 * chat; the call starts through CallSessionManager and the service is made from the intent the
 * manager starts it with, as the system would.
 */
public final class TestCall {

    private final OkHttpClient client = new OkHttpClient();
    public final StubServer server = TestServer.get();
    public final String hisToken;
    public final long me;
    public final long him;
    public final long chatId;
    public final BlockingQueue<JsonObject> hisFrames = new LinkedBlockingQueue<>();
    public final BlockingQueue<JsonObject> roomFrames = new LinkedBlockingQueue<>();
    private final WebSocket userSocket;
    private WebSocket roomSocket;
    private org.robolectric.android.controller.ServiceController<CallService> service;

    public TestCall(String myPhone, String hisPhone) throws Exception {
        String myToken = server.signInByPhone(myPhone);
        hisToken = server.signInByPhone(hisPhone);
        me = server.userIdOf(myToken);
        him = server.userIdOf(hisToken);
        TinyDbWrap.getInstance().setAuthToken(myToken);
        TinyDbWrap.getInstance().setUserId(me);
        chatId = ApiService.getInstance().createTwosomeChat(him).getId();
        userSocket = open("/ws/1.0/user/", hisFrames);
        next(hisFrames, "info");
    }

    private WebSocket open(String path, BlockingQueue<JsonObject> frames) {
        String url = System.getProperty("cysavik.server").replaceFirst("^http", "ws").replaceAll("/$", "") + path;
        return client.newWebSocket(new Request.Builder().url(url).header("Authorization", "Token " + hisToken).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(new JsonParser().parse(text).getAsJsonObject());
                    }
                });
    }

    /** His side of the call room; frames he gets land in roomFrames. */
    public WebSocket room() throws InterruptedException {
        if (roomSocket == null) {
            // the room hands his frames only to those in it: give the app up to 20 s to join it first
            for (int i = 0; i < 400 && !server.inCallRoom(me, chatId); i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            roomSocket = open("/ws/1.0/call_chat/" + chatId + "/", roomFrames);
        }
        return roomSocket;
    }

    public static JsonObject next(BlockingQueue<JsonObject> frames, String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        JsonObject f;
        while ((f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.equals(f.get("type").getAsString())) return f;
        }
        throw new AssertionError("no " + type + " frame");
    }

    /** Starts the call (I call him, or he calls me) and returns the service the manager started. */
    public CallService start(Consts.CallDirectionType direction, String hisName) throws InterruptedException {
        User opponent = new User(him);
        opponent.setFull_name(hisName);
        CallSessionManager.getInstance().startCall(new CallSessionManager.CallParams(chatId,
                direction == Consts.CallDirectionType.OUTGOING ? me : him, direction,
                Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, Collections.singletonList(opponent), System.currentTimeMillis()));
        for (int i = 0; i < 400; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                Thread.sleep(50);
            } else if (CallService.class.getName().equals(next.getComponent().getClassName())) {
                service = Robolectric.buildService(CallService.class, next).create().startCommand(0, 1);
                return service.get();
            }
        }
        throw new AssertionError("the call service was not started");
    }

    /** I call him, he joins and accepts: we are talking. */
    public void talking(String hisName) throws InterruptedException {
        start(Consts.CallDirectionType.OUTGOING, hisName);
        room().send("{\"type\":\"join\",\"direction\":\"incoming\"}");
        room().send("{\"type\":\"accept\"}");
        waitFor(CallSessionManager.getInstance()::isCalling);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in 20 s");
    }

    public void close() {
        userSocket.close(1000, null);
        if (roomSocket != null) roomSocket.close(1000, null);
        CallSessionManager.getInstance().closeCurrentSession(false, null);
        // the next call of this test class gets a service of its own
        if (service != null) service.destroy();
    }
}
