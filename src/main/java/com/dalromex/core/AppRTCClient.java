package com.dalromex.core;

import com.cysavik.di.NetworkModule;
import com.cysavik.pref.TinyDbWrap;
import com.dalromex.consts.Consts;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The signalling channel of one call: a websocket to the call's room on the call server, which
 * carries JSON messages with a "type" field between the two parties.
 */
public class AppRTCClient {

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build();

    /** What the room says, on OkHttp's socket thread. */
    public interface SignalingEvents {
        void onChannelOpen();

        void onChannelMessage(JsonObject message);

        void onChannelError(String description);

        void onChannelClose();
    }

    /** Where the room is: host, socket path, port, the room id (the chat id) and who calls. */
    public static class RoomConnectionParameters {
        public final String host;
        public final String path;
        public final String port;
        public final String roomId;
        public final Long callerId;
        public final Consts.ConferenceType conferenceType;
        public final boolean loopback;

        public RoomConnectionParameters(String host, String path, String port, String roomId, Long callerId,
                                        Consts.ConferenceType conferenceType, boolean loopback) {
            this.host = host;
            this.path = path;
            this.port = port;
            this.roomId = roomId;
            this.callerId = callerId;
            this.conferenceType = conferenceType;
            this.loopback = loopback;
        }

        /** wss://host:port/path/roomId/, moved to the configured server when one is set. */
        public String getRoomUrl() {
            return NetworkModule.socketUrl("wss://" + host + ":" + port + path + roomId + "/");
        }
    }

    private final SignalingEvents events;
    private WebSocket webSocket;
    private boolean open;
    private boolean closed;

    public AppRTCClient(SignalingEvents events) {
        this.events = events;
    }

    public synchronized void connectToRoom(RoomConnectionParameters parameters) {
        if (webSocket != null || closed) {
            return;
        }
        Request.Builder request = new Request.Builder().url(parameters.getRoomUrl());
        String token = TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false);
        if (token != null && !token.isEmpty()) {
            request.header("Authorization", "Token " + token);
        }
        webSocket = HTTP_CLIENT.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (AppRTCClient.this) {
                    if (closed) {
                        return;
                    }
                    open = true;
                }
                events.onChannelOpen();
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                JsonObject message;
                try {
                    message = new JsonParser().parse(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    return;
                }
                if (!isClosed()) {
                    events.onChannelMessage(message);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
                if (markClosed()) {
                    events.onChannelClose();
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                if (markClosed()) {
                    events.onChannelError(response != null ? "HTTP " + response.code() : String.valueOf(t));
                }
            }
        });
    }

    /** Sends one message with the given type; false when the channel is not open. */
    public boolean send(String type, JsonObject message) {
        WebSocket socket;
        synchronized (this) {
            if (!open || closed || webSocket == null) {
                return false;
            }
            socket = webSocket;
        }
        JsonObject body = message != null ? message : new JsonObject();
        body.addProperty("type", type);
        return socket.send(body.toString());
    }

    public synchronized boolean isOpen() {
        return open && !closed;
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private synchronized boolean markClosed() {
        if (closed) {
            return false;
        }
        closed = true;
        open = false;
        return true;
    }

    /** Closes the channel; no event follows. */
    public void disconnectFromRoom() {
        WebSocket socket;
        synchronized (this) {
            closed = true;
            open = false;
            socket = webSocket;
        }
        if (socket != null) {
            socket.close(1000, null);
        }
    }
}
