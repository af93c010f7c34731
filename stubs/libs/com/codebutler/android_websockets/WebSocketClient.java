// Stand-in for codebutler android-websockets WebSocketClient: a real websocket client over OkHttp's WebSocket.
package com.codebutler.android_websockets;

import com.codebutler.android_websockets.http_client_utils.HttpResponseException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * One websocket to one URI, with extra request headers. connect() opens it (again after a
 * disconnect); the listener hears connect, text and binary messages, disconnect and errors. A
 * handshake the server refuses (for example 403) reaches onError as an HttpResponseException with
 * the status code. Callbacks run on OkHttp's websocket thread.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        default void onMessage(byte[] data) {
        }

        default void onDisconnect(int code, String reason) {
        }

        default void onError(Exception error) {
        }
    }

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build();

    private final URI uri;
    private final Map<String, String> extraHeaders;
    private volatile Listener listener;
    private Connection connection;

    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Opens the socket unless one is already open or opening.
     */
    public synchronized void connect() {
        if (connection != null) {
            return;
        }
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        connection = new Connection();
        connection.socket = HTTP.newWebSocket(request.build(), connection);
    }

    /**
     * Closes the socket with a normal close frame; the listener hears onDisconnect once.
     */
    public synchronized void disconnect() {
        Connection current = connection;
        connection = null;
        if (current != null && current.socket != null) {
            current.closedByClient = true;
            current.socket.close(1000, "");
        }
    }

    /**
     * Drops the socket at once, open or still opening, without a close handshake. After
     * disconnect() it has nothing left to drop: the close handshake already started goes on.
     */
    public synchronized void cancel() {
        Connection current = connection;
        connection = null;
        if (current != null && current.socket != null) {
            current.closedByClient = true;
            current.socket.cancel();
        }
    }

    public synchronized boolean isConnected() {
        return connection != null && connection.open;
    }

    public void send(String message) {
        WebSocket socket = openSocket();
        if (socket != null) {
            socket.send(message);
        }
    }

    public void send(byte[] data) {
        WebSocket socket = openSocket();
        if (socket != null) {
            socket.send(ByteString.of(data));
        }
    }

    /**
     * Sends a websocket ping frame on OkHttp's writer thread (OkHttp has no public call for it). A
     * ping sent while the previous one still has no pong fails the socket, and the listener hears
     * onDisconnect.
     */
    public void ping() {
        final WebSocket socket = openSocket();
        if (socket == null) {
            return;
        }
        try {
            final Method writePingFrame = socket.getClass().getDeclaredMethod("writePingFrame");
            writePingFrame.setAccessible(true);
            Field executorField = socket.getClass().getDeclaredField("executor");
            executorField.setAccessible(true);
            ScheduledExecutorService writer = (ScheduledExecutorService) executorField.get(socket);
            writer.execute(() -> {
                try {
                    writePingFrame.invoke(socket);
                } catch (ReflectiveOperationException e) {
                    // not reached: the method was found above
                }
            });
        } catch (ReflectiveOperationException | RuntimeException e) {
            // An OkHttp without these members, or a socket already closing: no ping is sent.
        }
    }

    private synchronized WebSocket openSocket() {
        return connection != null && connection.open ? connection.socket : null;
    }

    private final class Connection extends WebSocketListener {
        volatile WebSocket socket;
        volatile boolean open;
        volatile boolean closedByClient;
        private boolean disconnectSent;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (closedByClient) {
                return;
            }
            open = true;
            Listener l = listener;
            if (l != null) {
                l.onConnect();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Listener l = listener;
            if (!closedByClient && l != null) {
                l.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Listener l = listener;
            if (!closedByClient && l != null) {
                l.onMessage(bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            finished();
            disconnected(code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            boolean wasOpen = open;
            finished();
            if (closedByClient) {
                disconnected(1000, "");
                return;
            }
            Listener l = listener;
            if (l == null) {
                return;
            }
            if (!wasOpen && response != null) {
                l.onError(new HttpResponseException(response.code(), response.message()));
            } else if (wasOpen) {
                l.onDisconnect(1006, t.getMessage());
            } else {
                l.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        }

        private void finished() {
            open = false;
            synchronized (WebSocketClient.this) {
                if (connection == this) {
                    connection = null;
                }
            }
        }

        private synchronized void disconnected(int code, String reason) {
            if (disconnectSent) {
                return;
            }
            disconnectSent = true;
            Listener l = listener;
            if (l != null) {
                l.onDisconnect(code, reason);
            }
        }
    }
}
