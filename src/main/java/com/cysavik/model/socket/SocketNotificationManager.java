/*
 * Keeps the app's WebSocket connections open: one user socket at a fixed host, and at most one
 * chat socket whose domain is looked up per chat id from a local cache or the API. Public entry
 * points queue most connect and close work onto a single-thread scheduler. chatLock and userLock
 * guard the replacement or teardown of each client. AppState foreground and background callbacks
 * drive the lifecycle: foreground opens the user socket and sends "--online--", and background
 * sends "--offline--", closes the chat socket after one second and the user socket after five
 * minutes. Failed chat connections retry after five seconds unless the server answered Forbidden
 * or 403.
 */
package com.cysavik.model.socket;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.codebutler.android_websockets.WebSocketClient;
import com.codebutler.android_websockets.http_client_utils.HttpResponseException;
import com.google.gson.JsonObject;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database1.SocketInfo;
import com.cysavik.database2.User;
import com.cysavik.di.NetworkModule;
import com.cysavik.enums.WebSocketState;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatEventListener;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.SocketIndicator;
import com.cysavik.service.messaging.PushNotificationHandler;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ThrowNonFatalType;
import com.dalromex.ui.activity.CallActivity;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the user socket and chat sockets:
 * connection, incoming message processing,
 * reconnection and online status updates.
 */
public class SocketNotificationManager implements AppState.Callback {

    /**
     * Base address of the user socket; openUserSocket passes it through NetworkModule.socketUrl
     * before connecting.
     */
    private static final String WEBSOCKET_HOST = "wss://api.chatapp.example:8700/ws/1.0/user/";
    /**
     * Delay in milliseconds (five seconds) before both chat and user socket reconnect attempts,
     * despite the name.
     */
    private static final int RECONNECT_UNAVAILABLE_CHAT = 5000;

    private WebSocketClient.Listener chatSocketListener;
    private WebSocketClient.Listener userSocketListener;
    /**
     * Held while the chat client is created, replaced or closed; listener callbacks read the chat
     * fields without it.
     */
    private final Object chatLock = new Object();
    private final Object userLock = new Object();
    public ServiceConnection serviceConnection;
    public SocketIndicator indicator;
    public ChatEventListener listener;
    private WebSocketClient chatSocketClient;
    WebSocketClient userSocketClient;
    /**
     * SocketInfo of the chat the chat socket was last opened for, and null after closeChatSocket;
     * many handlers treat null as "no active chat" and skip reconnecting.
     */
    SocketInfo currentChatInfo;
    public boolean chatSocketConnected;
    /**
     * Indicator texts held until SocketIndicatorConnection.onServiceConnected pushes them to the
     * bound service.
     */
    String pendingStateEvent;
    String pendingLiveEvent;
    ScheduledExecutorService scheduler;
    /**
     * Pending five-minute user socket close from onBecameBackground, cancelled by
     * onBecameForeground.
     */
    private ScheduledFuture backgroundCloseTask;
    private ScheduledFuture chatHeartbeatTask;
    ScheduledFuture userHeartbeatTask;
    /**
     * Chat id asked for by openChatSocket whose connect has not run yet; connectChatSocket resets
     * it to 0, and disconnectChatSocketFor uses it so closing an old chat does not close a newer
     * pending one.
     */
    private long lastRequestedChatId;
    /**
     * Time of the latest failed send in sendTypingMessage, 0 meaning none; reset on chat connect,
     * on a new connect attempt and on returning to foreground.
     */
    private long lastConnectFailureTime;
    StoryUpdatesManager updateRepository;
    PushNotificationHandler messageDispatcher;
    /**
     * Header map built once by buildAuthHeaders and handed to every WebSocketClient this class
     * creates.
     */
    private Map<String, String> authHeaders;

    boolean isForeground;
    public boolean systemSocketConnected;
    /**
     * Set by isForbidden when the chat server refuses with Forbidden or 403; blocks
     * sendTypingMessage and reconnectChatSocket until a chat connect succeeds or closeChatSocket
     * runs.
     */
    private boolean blacklisted;

    @Inject
    public SocketNotificationManager(StoryUpdatesManager updateRepository, PushNotificationHandler messageDispatcher) {
        this.updateRepository = updateRepository;
        this.messageDispatcher = messageDispatcher;
        // One worker thread, so queued close, load and connect tasks run in submission order and
        // share the thread with the heartbeats.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(SocketNotificationManager::createThread);
        this.authHeaders = new HashMap<>();
    }

    private static Thread createThread(Runnable r) {
        return new Thread(r, "SocketNotificationManager " + r.hashCode());
    }

    /**
     * Once the scheduler is shut down (UserSocketListener calls shutdownNow on a 403), tasks are
     * dropped and reported instead of rejected with an exception.
     */
    private void executeTask(Runnable task) {
        if (!isSchedulerShutdown()) {
            scheduler.execute(task);
        } else {
            CysavikApp.reportRuntimeError(new RuntimeException("execute task after stopped " + task.getClass().getCanonicalName()));
        }
    }

    /**
     * Returns null after shutdown, so fields that store the returned future, such as
     * backgroundCloseTask, can end up null.
     */
    ScheduledFuture scheduleTask(Runnable task, long delay) {
        if (!isSchedulerShutdown()) {
            return scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
        } else {
            CysavikApp.reportRuntimeError(new RuntimeException("execute task after stopped " + task.getClass().getCanonicalName()));
            return null;
        }
    }

    private boolean isSchedulerShutdown() {
        return scheduler.isShutdown();
    }

    /**
     * Returns the cached map once it holds Authorization. With an empty token nothing is added, so
     * every later call reads the token again. Callers detect "not logged in" by
     * get("Authorization") returning null.
     */
    private Map<String, String> buildAuthHeaders() {
        if (authHeaders.get("Authorization") != null) {
            return authHeaders;
        }

        String token = TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false);
        if (!token.isEmpty()) {
            authHeaders.put("Authorization", "Token " + token);
            authHeaders.put("User-Agent", "ChatApp/1.5.415 (Android; " + Build.VERSION.SDK_INT + ")");
            authHeaders.put("Cysavik-User-Id", String.valueOf(CurrentUser.getCurrentUserId()));
        }
        return authHeaders;
    }

    /**
     * Records the requested id and rebinds the default listener first. It returns early when the
     * client is connected to the same chat; otherwise the lookup and connect run on the scheduler
     * thread.
     */
    public final void openChatSocket(final long chatId) {
        this.lastRequestedChatId = chatId;

        attachChatListener();

        if (chatSocketClient != null && chatSocketClient.isConnected()) {
            if (currentChatInfo != null) {
                if (currentChatInfo.getId() == chatId)
                    return;
            }
        }
        executeTask(() -> loadChatSocketInfo(chatId));
    }

    /**
     * Cache first: a stored SocketInfo connects at once. On a miss the domain is fetched from the
     * API, stored under chatId and then used. Failures are only printed, with no retry and no
     * listener call.
     */
    private void loadChatSocketInfo(long chatId) {
        SocketInfo socketInfo = CacheDatabase.getCallbacks().getSocketInfoDao().load(chatId);
        if (socketInfo != null) {
            connectChat(socketInfo);
        } else {
            try {
                socketInfo = ApiService.getInstance().getDomainInfo(chatId);
                socketInfo.setId(chatId);
                CacheDatabase.getCallbacks().getSocketInfoDao().insertOrReplace(socketInfo);
                connectChat(socketInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void connectChat(SocketInfo socketInfo) {
        connectChatSocket(socketInfo, chatSocketListener, false);
    }

    /**
     * Does nothing when already connected to the same chat id. Otherwise it replaces any existing
     * client. For example, id 42 builds the path /ws/1.0/chat/42/ on the chat's domain, with
     * ?silent=true appended when separateSocketForFetch is set.
     */
    private void connectChatSocket(SocketInfo socketInfo, WebSocketClient.Listener listener, boolean separateSocketForFetch) {
        synchronized (chatLock) {
            if (currentChatInfo != null && currentChatInfo.getId().equals(socketInfo.getId()) && chatSocketClient != null && chatSocketClient.isConnected())
                return;

            // currentChatInfo is set before connect so the listener callbacks of the new client
            // see the chat they belong to; the pending request counts as served.
            lastConnectFailureTime = 0;
            currentChatInfo = socketInfo;
            lastRequestedChatId = 0;

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append("wss://").append(socketInfo.getDomain_name())
                    .append("/ws/1.0/chat/").append(socketInfo.getId())
                    .append("/").append(separateSocketForFetch ? "?silent=true" : "");

            URI uri = URI.create(NetworkModule.socketUrl(uriBuilder.toString()));

            new StringBuilder("chatsocket syncOpenChatSocket chatSocketClient exist = ").append(chatSocketClient != null);
            // The previous client is disconnected and cancelled before the new one is built, so at
            // most one chat client is held at a time.
            if (chatSocketClient != null) {
                chatSocketClient.disconnect();
                chatSocketClient.cancel();
                chatSocketClient = null;
            }

            // The default listener is created even when a caller-supplied listener is used below,
            // so attachChatListener and sendTypingMessage can switch back to it later.
            if (chatSocketListener == null) {
                chatSocketListener = createChatListener();
            }

            chatSocketClient = new WebSocketClient(uri, listener != null ? listener : chatSocketListener, buildAuthHeaders());
            chatSocketClient.connect();
        }
    }

    /**
     * Default chat listener: it turns chat frames into ChatEventListener calls and EventBus posts,
     * and schedules reconnects on failure.
     */
    private WebSocketClient.Listener createChatListener() {
        return new WebSocketClient.Listener() {
            @Override
            public final void onConnect() {
                chatSocketConnected = true;
                new StringBuilder("Connected chat socket chatId=").append(currentChatInfo.getId()).append(" thread name = ")
                        .append(Thread.currentThread().getName());

                lastConnectFailureTime = 0;

                // A connect that completes with no current chat while the app is in the background
                // is closed at once; in every other case the chat listener is told the socket is
                // ready.
                if (!isCurrentChatValid() && !isForeground) {
                    disconnectChatSocket();
                    return;
                } else {
                    if (listener != null)
                        listener.onCompleted();
                }
                // A successful connect lifts the block set by an earlier Forbidden reply.
                blacklisted = false;

                // Starts at most one chat heartbeat, first ping after 5 s and then every 10 s. It
                // uses scheduleAtFixedRate directly because scheduleTask runs a task only once.
                // closeChatSocket cancels it.
                if (chatHeartbeatTask == null || chatHeartbeatTask.isCancelled()) {
                    Runnable task = this::sendPing;
                    if (!isSchedulerShutdown()) {
                        chatHeartbeatTask = scheduler.scheduleAtFixedRate(task, 5_000L, 10_000L, TimeUnit.MILLISECONDS);
                    } else {
                        CysavikApp.reportRuntimeError(new RuntimeException("execute task after stopped " + task.getClass().getCanonicalName()));
                        chatHeartbeatTask = null;
                    }
                }
            }

            private void sendPing() {
                if (chatSocketClient != null && chatSocketClient.isConnected())
                    chatSocketClient.ping();
            }

            @Override
            public final void onMessage(byte[] bytes) {
            }

            // Frames are checked in order: a system_user_updated message refreshes the followed
            // user and stops; "msg" becomes onMessageSent; typing and endtyping become
            // onStatusChanged; online posts a presence map. With no chat listener the socket is
            // closed and the frame reported. Parse errors are reported and the frame is dropped.
            @Override
            public final void onMessage(String text) {
                String.format("chatsocket Got string message! %s", text);
                if (!isCurrentChatValid() && !isForeground) {
                    disconnectChatSocket();
                    return;
                }
                try {
                    JSONObject jsonMessage = new JSONObject(text);
                    if (listener != null) {
                        if (!jsonMessage.isNull("message")) {
                            JSONObject jObj = jsonMessage.getJSONObject("message");

                            // Reached only when a chat listener is set, since this block sits
                            // inside the listener != null branch.
                            if (!jObj.isNull("type"))
                                if (jObj.getString("type").equals("system_user_updated")) {
                                    JSONObject userJsonObject = jObj.getJSONObject("user");
                                    User updatedUser = ApiService.getInstance().gson.fromJson(userJsonObject.toString(), User.class);
                                    FollowedUserRepository.getInstance().refreshFromDb(updatedUser);
                                    return;
                                }
                        }
                        if (!jsonMessage.isNull("msg")) {
                            JSONObject message = jsonMessage.getJSONObject("msg");
                            listener.onMessageSent(message.getString("msg"), message.getLong("user_id"), currentChatInfo.getId());
                        } else if (!jsonMessage.isNull("type") && jsonMessage.getString("type").equals("typing")) {
                            listener.onStatusChanged(true, jsonMessage.getLong("user_id"), currentChatInfo.getId());
                        } else if (!jsonMessage.isNull("type") && jsonMessage.getString("type").equals("endtyping")) {
                            listener.onStatusChanged(false, jsonMessage.getLong("user_id"), currentChatInfo.getId());
                        } else if (!jsonMessage.isNull("type") && jsonMessage.getString("type").equals("online")) {
                            // Example: users [5, 9] posts {5: "true", 9: "true"} with changed set;
                            // an empty array posts nothing.
                            JSONArray jsonUsers = jsonMessage.getJSONArray("users");
                            if (jsonUsers.length() > 0) {
                                HashMap<Long, String> statusMap = new HashMap<>();
                                for (int i = 0; i < jsonUsers.length(); i++) {
                                    statusMap.put(jsonUsers.getLong(i), String.valueOf(true));
                                }

                                Event.ChatNamesEvent statusEvent = new Event.ChatNamesEvent(statusMap, true);
                                statusEvent.changed = true;
                                EventBus.getDefault().post(statusEvent);
                            }
                        }
                    } else {
                        disconnectChatSocket();
                        new StringBuilder("Socket_event listener null; chatId = ").append(currentChatInfo.getId())
                                .append("; incoming msg = ").append(jsonMessage.toString());
                        CysavikApp.reportNonFatalOfType(ThrowNonFatalType.SEND_TO_FABRIC, new CustomRuntimeException("Error state: iSocketEventListener == null, incoming msg = " + jsonMessage.toString()));
                    }
                } catch (Exception ex) {
                    CysavikApp.reportNonFatal(ex);
                }

            }

            @Override
            public final void onDisconnect(int code, String reason) {
                String.format(Locale.getDefault(),
                        "Disconnected! Code: %d Reason: %s", code, reason);
                chatSocketConnected = false;
                if (!isCurrentChatValid()) return;

                if (!isForbidden(reason, null)) {
                    scheduleTask(SocketNotificationManager.this::reconnectChatSocket, RECONNECT_UNAVAILABLE_CHAT);
                }
            }

            @Override
            public final void onError(Exception error) {
                chatSocketConnected = false;
                try {
                    if (!isCurrentChatValid()) return;
                    if (!isForbidden(null, error)) {
                        scheduleTask(SocketNotificationManager.this::reconnectChatSocket, RECONNECT_UNAVAILABLE_CHAT);
                    }
                    CysavikApp.reportNonFatal(error);
                } catch (Exception e) {
                    e.printStackTrace();
                    CysavikApp.reportNonFatal(e);
                }
            }

            // Has a side effect: a positive result also sets blacklisted, which later stops
            // reconnectChatSocket and sendTypingMessage.
            private boolean isForbidden(String reason, Exception error) {
                if ((reason != null && reason.equals("Forbidden")) || (error != null && (error instanceof HttpResponseException) && (((HttpResponseException) error).getStatusCode() == 403))) {
                    blacklisted = true;
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Runs five seconds after a failure. It reconnects to currentChatInfo only if the chat is not
     * blacklisted, the client still exists but is down, a chat listener is set, the app is in the
     * foreground and the network is up. A close in the meantime nulls the client, so nothing
     * happens.
     */
    private void reconnectChatSocket() {
        if (blacklisted)  return;
        if (chatSocketClient != null && !chatSocketClient.isConnected() && listener != null && isForeground) {
            if (CysavikApp.getInstance().isNetworkConnected()) {
                connectChat(currentChatInfo);
            }
        }
    }

    /**
     * Called by UserSocketListener after a disconnect or an HTTP error.
     */
    final void scheduleUserSocketRetry() {
        scheduleTask(this::tryReconnectUserSocket, RECONNECT_UNAVAILABLE_CHAT);
    }

    /**
     * Already runs on the scheduler, so it calls openUserSocket directly. It needs an existing but
     * disconnected client, a token, network and the foreground.
     */
    private void tryReconnectUserSocket() {
        new StringBuilder("tryReconnectUserSocket thread ").append(Thread.currentThread().getName());
        if (userSocketClient != null && !userSocketClient.isConnected()) {
            String accessToken = buildAuthHeaders().get("Authorization");
            if (accessToken != null && CysavikApp.getInstance().isNetworkConnected()
                    && isForeground)
                openUserSocket();
        }
    }

    /**
     * Example: the socket is on chat 10 and openChatSocket(20) is pending, so lastRequestedChatId
     * is 20 and disconnectChatSocketFor(10) leaves the socket for the connect to 20 to replace.
     */
    public final void disconnectChatSocketFor(long chatId) {
        boolean isSocketClosingAllowed = (lastRequestedChatId == 0 || lastRequestedChatId == chatId);
        if (currentChatInfo != null && currentChatInfo.getId() == chatId && isSocketClosingAllowed) {
            disconnectChatSocket();
        }
    }

    /**
     * Asynchronous: the close runs on the scheduler after any tasks already queued.
     */
    public final void disconnectChatSocket() {
        if (chatSocketClient != null) {
            executeTask(this::closeChatSocketAsync);
        }
    }

    /**
     * The hash is read when the task runs, so it always matches the current client; the close then
     * depends only on currentChatInfo being set.
     */
    private void closeChatSocketAsync() {
        closeChatSocket(chatSocketClient.hashCode(), false);
    }

    /**
     * Uses syncMode, so whatever client is present at run time is closed even with no current
     * chat; the captured hash is not compared in that mode.
     */
    private void closeCurrentChatSocket() {
        if (chatSocketClient != null) {
            int chatHash = chatSocketClient.hashCode();
            executeTask(() -> closeChatSocketById(chatHash));
        }
    }

    private void closeChatSocketById(int chatHash) {
        closeChatSocket(chatHash, true);
    }

    /**
     * Cancels the heartbeat, then disconnects and cancels the client and clears the chat state.
     * Nulling currentChatInfo makes callbacks from the closing client skip their reconnect, since
     * isCurrentChatValid then fails.
     */
    private void closeChatSocket(int chatClientHash, boolean syncMode) {
        synchronized (chatLock) {
            if (chatSocketClient != null) {
                if (syncMode || (isCurrentChatValid() && chatSocketClient.hashCode() == chatClientHash)) {
                    if (chatHeartbeatTask != null) {
                        chatHeartbeatTask.cancel(true);
                        chatHeartbeatTask = null;
                    }
                    chatSocketClient.disconnect();
                    chatSocketClient.cancel();
                    blacklisted = false;
                    chatSocketClient = null;
                    currentChatInfo = null;
                    chatSocketConnected = false;
                }
            }
        }
    }

    /**
     * Reports a runtime error every time it finds no current chat, including checks in callbacks
     * after an intentional close.
     */
    private boolean isCurrentChatValid() {
        boolean hasCurrentChat = currentChatInfo != null;
        if (!hasCurrentChat) {
            CysavikApp.reportRuntimeError(new CustomRuntimeException("checkCurrentChatValid false currentChatSocketInfo is null"));
        }
        return hasCurrentChat;
    }

    /**
     * Returns BLACKLIST when blocked, CONNECTION while a socket is being opened or awaited, OK
     * once sent and DISCONNECT after sends keep failing. With isOnline the text is wrapped as
     * {"msg": message}; otherwise the raw text is sent.
     */
    public final WebSocketState sendTypingMessage(final long chatId, String message, boolean isOnline) {

        if (blacklisted) return WebSocketState.BLACKLIST;

        if (!isCurrentChatValid()) {
            openChatSocket(chatId);
            return WebSocketState.CONNECTION;
        }
        // A request for another chat is refused without opening a socket for it.
        if (currentChatInfo != null && currentChatInfo.getId() != chatId) {
            CysavikApp.reportRuntimeError(new CustomRuntimeException("sendLifeTypingMessage to WRONG chat"));
            return WebSocketState.CONNECTION;
        }

        try {
            if (chatSocketClient != null) {
                if (chatSocketClient.isConnected()) {
                    // Switches back to the default listener before sending, so a silent socket
                    // opened with a custom listener by connectChatWithListener returns to normal
                    // handling on its first send.
                    chatSocketClient.setListener(chatSocketListener);
                    JsonObject jObj = new JsonObject();
                    jObj.addProperty("msg", message);
                    new StringBuilder("send message: ").append(isOnline ? jObj.toString() : message);
                    chatSocketClient.send(isOnline ? jObj.toString() : message);
                    return WebSocketState.OK;
                }
            }
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        // The timestamp is refreshed on every failure below 15 s, so DISCONNECT needs a 15 s gap
        // between consecutive failed sends. Example: failures at 0 s and 5 s return CONNECTION,
        // and a failure at 25 s (20 s after the last) returns DISCONNECT.
        if (lastConnectFailureTime != 0 && (System.currentTimeMillis() - lastConnectFailureTime) >= 15000) {
            return WebSocketState.DISCONNECT;
        }
        lastConnectFailureTime = System.currentTimeMillis();
        return WebSocketState.CONNECTION;
    }

    public final boolean requestUserStatus(Long userId) {
        return requestUserStatuses(userId);
    }

    /**
     * Sends {"type":"request","cmd":"get_online_users","users":[ids...]}. It returns true only
     * when the frame was handed to a connected socket, and false when the socket is missing or
     * down or the JSON or send throws.
     */
    public final boolean requestUserStatuses(Long... userIds) {
        if (userSocketClient != null && userSocketClient.isConnected()) {
            try {
                JSONArray users = new JSONArray();
                for (Long userId : userIds) {
                    users.put(userId);
                }

                JSONObject o = new JSONObject();
                o.put("type", "request");
                o.put("cmd", "get_online_users");
                o.put("users", users);

                new StringBuilder("updateUserStatus getOnlineStatus: ").append(o.toString());
                userSocketClient.send(o.toString());

                return true;
            } catch (Exception ex) {
                CysavikApp.reportNonFatal(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns without action in the background, without a token, or when already connected;
     * otherwise the open runs on the scheduler.
     */
    public final void connectUserSocket() {
        if (!isForeground) return;

        String accessToken = buildAuthHeaders().get("Authorization");
        if (accessToken == null) return;
        if (userSocketClient != null && userSocketClient.isConnected()) {
            return;
        }
        executeTask(this::openUserSocket);
    }

    /**
     * The client is built once and reused. Later opens call connect on the same object with the
     * same listener reattached, and the header map it was built with stays in use.
     */
    private void openUserSocket() {
        synchronized (userLock) {
            if (userSocketClient == null) {
                URI uri = URI.create(NetworkModule.socketUrl(WEBSOCKET_HOST));
                userSocketListener = new UserSocketListener(this);
                userSocketClient = new WebSocketClient(uri, userSocketListener, buildAuthHeaders());
            }
            if (userSocketClient.isConnected()) {
                return;
            }
            userSocketClient.setListener(userSocketListener);
            userSocketClient.connect();
        }
    }

    /**
     * The client is left in place rather than nulled, so a later openUserSocket reconnects the
     * same object; the heartbeat is cancelled before disconnecting.
     */
    private void closeUserSocket() {
        int userHash = userSocketClient.hashCode();
        synchronized (userLock) {
            if (userSocketClient != null) {
                if (userSocketClient.hashCode() == userHash) {
                    if (userHeartbeatTask != null) {
                        userHeartbeatTask.cancel(true);
                        userHeartbeatTask = null;
                    }
                    userSocketClient.disconnect();
                    userSocketClient.cancel();
                    systemSocketConnected = false;
                }
            }
        }
    }

    /**
     * Removing the cached SocketInfo makes the next open of this chat fetch its domain from the
     * API again.
     */
    public final void deleteChat(long id) {
        if (currentChatInfo != null && currentChatInfo.getId() == id) {
            disconnectChatSocket();
        }
        CacheDatabase.getCallbacks().getSocketInfoDao().deleteByKey(id);
    }

    public final void notifyUserSocketOnline() {

        new StringBuilder("sendOnlineToUserSocket isForeground ").append(isForeground);
        executeTask(this::sendOnlineToUserSocket);
    }

    /**
     * When the socket is down this only starts a connect through connectUserSocket; the online
     * marker is not sent again on this path once it connects.
     */
    private void sendOnlineToUserSocket() {
        if (userSocketClient != null && userSocketClient.isConnected()) {
            dispatchOnlinePing("sendOnlineToUserSocket");
            userSocketClient.send("--online--");
        } else {
            connectUserSocket();
        }
    }

    /** A call was answered: the user socket is opened, so the user stays online during it. */
    public final void onCallAccepted() {
        connectUserSocket();
    }

    public final void notifyChatSocketOnline() {
        executeTask(this::sendOnlineToChatSocket);
    }

    /**
     * Unlike the user socket, a disconnected chat socket is left as it is.
     */
    private void sendOnlineToChatSocket() {
        if (chatSocketClient != null && chatSocketClient.isConnected()) {
            dispatchOnlinePing("sendOnlineToChatSocket");
            chatSocketClient.send("--online--");
        }
    }

    @Override
    public final void onBecameForeground() {
        new StringBuilder("onBecameForeground ").append(CysavikApp.getInstance().getStartTime());
        // Returning to the foreground also clears the state that counts a clean foreground toggle.
        lastConnectFailureTime = 0; // reset timeout after returning to app

        isForeground = true;
        if (backgroundCloseTask != null) {
            backgroundCloseTask.cancel(true);
        }
        // The connect is queued, so on a first open the check below still finds the socket down
        // and no marker is sent from here.
        connectUserSocket();
        // While a call is running, the online marker is not sent on returning to the foreground.
        if (userSocketClient != null && userSocketClient.isConnected() && !AppState.inCall) {
            dispatchOnlinePing("onBecameForeground");
            userSocketClient.send("--online--");
        }
    }

    @Override
    public final void onBecameBackground(String currentClassName) {
        isForeground = false;

        // Leaving for CallActivity keeps the user shown online by skipping the offline marker.
        if (!currentClassName.equals(CallActivity.class.getSimpleName())) {
            if (userSocketClient != null && userSocketClient.isConnected()) {
                userSocketClient.send("--offline--");
            } else {
                connectUserSocket();
            }
        }
        if (chatSocketClient != null) {
            // Both delayed checks test isForeground again when they run, so returning to the app
            // in time keeps the sockets open.
            scheduleTask(() -> checkChatSocketInBackground(currentClassName), 1_000);
        }
        // 300_000 ms is five minutes; the future is kept so onBecameForeground can cancel it.
        backgroundCloseTask = scheduleTask(() -> checkUserSocketInBackground(currentClassName), 300_000);
    }

    private void checkChatSocketInBackground(String currentClassName) {
        if (!isForeground && chatSocketClient != null) {
            closeCurrentChatSocket();
        }
    }

    private void checkUserSocketInBackground(String currentClassName) {
        if (!isForeground && userSocketClient != null) {
            executeTask(this::closeUserSocket);
        }
    }

    /**
     * The chat reconnect runs on the caller's thread under chatLock; connectChatSocket returns at
     * once if that chat is already connected.
     */
    public final void refreshSockets() {
        connectUserSocket();
        if (currentChatInfo != null) {
            connectChat(currentChatInfo);
        }
    }

    /* closes the current chat socket and opens a silent socket for the given id with the given listener */
    public final void connectChatWithListener(long chatId, WebSocketClient.Listener listener) {
        // The close and the load are queued on the same single thread, so the old socket is closed
        // before the new one connects.
        closeCurrentChatSocket();
        executeTask(() -> loadAndConnectChat(chatId, listener));
    }

    /**
     * Unlike loadChatSocketInfo, failures are passed to the caller's listener through onError; a
     * null listener falls back to the default one in connectChatSocket.
     */
    private void loadAndConnectChat(long chatId, WebSocketClient.Listener listener) {
        try {
            SocketInfo socketInfo = CacheDatabase.getCallbacks().getSocketInfoDao().load(chatId);
            if (socketInfo == null) {
                socketInfo = ApiService.getInstance().getDomainInfo(chatId);
                socketInfo.setId(chatId);
                CacheDatabase.getCallbacks().getSocketInfoDao().insertOrReplace(socketInfo);
            }
            connectChatSocket(socketInfo, listener, true);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Sends a diagnostic "online" log naming the caller, but only when the current user id equals
     * a fixed value; the upload runs on a low-priority executor.
     */
    private static void dispatchOnlinePing(String from) {
        if (CurrentUser.getCurrentUserId() == 311)
            CysavikApp.getInstance().executeOnUncritical(() -> postOnlineEvent(from));
    }

    private static void postOnlineEvent(String from) {
        JsonObject errors = AppUtils.buildErrorReport("online", AppState.platformName);
        errors.addProperty("from", from);
        ApiService.getInstance().logToKibana("online", errors);
    }

    /**
     * The binding to the SocketIndicator overlay. On connect, stored pendingLiveEvent and
     * pendingStateEvent text is pushed to the service; the stored values stay set.
     */
    public final class SocketIndicatorConnection implements ServiceConnection {
        /**
         * The outer manager, held explicitly so the callbacks write its indicator and read its
         * pending texts.
         */
        final SocketNotificationManager manager;

        public SocketIndicatorConnection() {
            this.manager = SocketNotificationManager.this;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to obtain the service, then pushes any pending texts to it.
            manager.indicator = ((SocketIndicator.SocketIndicatorBinder) service).getService();
            if (manager.pendingLiveEvent != null) {
                if (manager.indicator != null) {
                    manager.indicator.setUserText(manager.pendingLiveEvent);
                } else {
                    manager.pendingLiveEvent = manager.pendingLiveEvent;
                }
            }
            if (manager.pendingStateEvent != null) {
                if (manager.indicator != null) {
                    manager.indicator.setChatText(manager.pendingStateEvent);
                } else {
                    manager.pendingStateEvent = manager.pendingStateEvent;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the reference so no further text is pushed to a service that is gone.
            manager.indicator = null;
        }

        @Override
        public final void onBindingDied(ComponentName name) {
            manager.indicator = null;
        }
    }

    /**
     * Puts the default listener back on an existing client, replacing a custom listener set by
     * connectChatWithListener; it does nothing when there is no client.
     */
    public final void attachChatListener() {
        if (chatSocketClient != null) {
            if (chatSocketListener == null) {
                chatSocketListener = createChatListener();
            }
            chatSocketClient.setListener(chatSocketListener);
        }
    }
}
