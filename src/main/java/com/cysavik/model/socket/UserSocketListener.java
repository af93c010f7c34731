/*
 * Handles frames arriving on the user socket owned by SocketNotificationManager, writing its
 * connection flag and heartbeat future directly. The plain online and offline markers are ignored.
 * A JSON frame is routed by shape: chat messages from other owners or of system type go to message
 * processing, notifications update delivery, read or played status, and a top-level type selects
 * presence, incoming call, typing, stories, wall pushes or server clock sync. On connect it starts
 * background work and a self-rescheduling heartbeat. Disconnects and most HTTP errors ask the
 * manager for a retry, while a 403 stops the manager's scheduler and logs the user out.
 */
package com.cysavik.model.socket;

import com.codebutler.android_websockets.WebSocketClient;
import com.codebutler.android_websockets.http_client_utils.HttpResponseException;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.database2.Message;
import com.cysavik.enums.MessageStatus;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.MessageProcessor;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.messaging.PushNotificationHandler;
import com.cysavik.util.AppState;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ThrowNonFatalType;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMessages;
import com.dalromex.consts.Consts;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserSocketListener implements WebSocketClient.Listener {
    /**
     * Manager whose fields this listener reads and writes directly, such as systemSocketConnected,
     * userHeartbeatTask and userSocketClient.
     */
    final SocketNotificationManager manager;

    UserSocketListener(SocketNotificationManager manager) {
        this.manager = manager;

    }

    /**
     * Starts the background service and chat sync, then one heartbeat chain whose first run is one
     * second later; it starts a chain only if none is running.
     */
    @Override
    public final void onConnect() {
        manager.systemSocketConnected = true;

        CysavikApp.getInstance().startBackgroundService();

        ChatSyncTask.startIfNeeded();

        if (manager.userHeartbeatTask == null || manager.userHeartbeatTask.isCancelled()) {
            manager.userHeartbeatTask = manager.scheduleTask(new HeartbeatTask(this), 1000L);
        }
    }

    @Override
    public final void onMessage(String message) {
        if (message.equals("--online--")) {
            return;
        }
        if (message.equals("--offline--")) {
            return;
        }
        try {
            JSONObject jsonMessage = new JSONObject(message);
            if (jsonMessage.has("message")) {
                JSONObject jObj = jsonMessage.getJSONObject("message");
                // A message from another owner, or any message of type "system", is processed off
                // the socket thread on the common pool; other frames fall through to the checks
                // below.
                if (jObj != null && ((jObj.has("owner_id") && jObj.getLong("owner_id") != CurrentUser.getCurrentUserId())
                        || "system".equalsIgnoreCase(jObj.getString("type")))) {
                    CysavikApp.getInstance().executeOnCommonPool(() -> processSystemMessage(jObj));
                    return;
                }
            }
            JSONObject jsonNotification = null;
            if (jsonMessage.has("notification")) {
                jsonNotification = jsonMessage.getJSONObject("notification");
            }
            // Reads the affected message ids, then the id list matching the status type; an
            // unknown status type is ignored but still ends handling of the frame.
            if (jsonNotification != null && jsonNotification.has("type")) {
                String messages = jsonNotification.getString("messages");
                switch (jsonNotification.getString("type")) {
                    case "delivered":
                        MessageStatusMarker.getInstance().handleReceivedStatuses(messages, jsonNotification.getString("delivered_ids"), MessageStatus.DELIVERED);
                        break;
                    case "read":
                        MessageStatusMarker.getInstance().handleReceivedStatuses(messages, jsonNotification.getString("read_ids"), MessageStatus.READ);
                        break;
                    case "played":
                        MessageStatusMarker.getInstance().handleReceivedStatuses(messages, jsonNotification.getString("played_ids"), MessageStatus.PLAYED);
                        break;
                }
                return;
            }
            if (!jsonMessage.has("type")) {
                CysavikApp.reportRuntimeError(new RuntimeException("JSON PARSE EXCEPTION " + jsonMessage.toString()));
            }
            switch (jsonMessage.getString("type")) {
                case "online": {
                    // Users with a null last_online are skipped. An online user maps to "true" and
                    // an offline one to last_online in milliseconds; for example
                    // {"id":7,"online":false,"last_online":1.5} gives 7 -> "1500".
                    JSONArray jsonUsers = jsonMessage.getJSONArray("users");
                    HashMap<Long, String> statusMap = new HashMap<>();
                    for (int i = 0; i < jsonUsers.length(); i++) {
                        JSONObject userObj = jsonUsers.getJSONObject(i);
                        if (!userObj.isNull("last_online"))
                            statusMap.put(userObj.getLong("id"), (userObj.getBoolean("online")) ? String.valueOf(userObj.getBoolean("online")) : String.valueOf((long) (userObj.getDouble("last_online") * 1000)));
                    }
                    EventBus.getDefault().post(new Event.ChatNamesEvent(statusMap, true));
                }
                break;

                case "call":
                    try {
                        final Consts.ConferenceType callType;
                        // Any call_type other than "audio" is treated as video.
                        if (jsonMessage.getString("call_type").equals("audio")) {
                            callType = Consts.ConferenceType.CONFERENCE_TYPE_AUDIO;
                        } else {
                            callType = Consts.ConferenceType.CONFERENCE_TYPE_VIDEO;
                        }
                        long chatId = jsonMessage.getLong("chat_id");
                        // Server seconds are turned into milliseconds and shifted by the stored
                        // clock delta; for example time 2.0 with a delta of 300 gives 2300.
                        final long messageId = (long) (jsonMessage.getDouble("time") * 1000) + TimeFormatter.getInstance().getServerTimeDelta();
                        ChatNotificationHelper.startIncomingCall(jsonMessage.getLong("user_id"), chatId, callType, messageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CysavikApp.reportNonFatal(e);
                    }
                    break;
                case "system_typing":
                    try {
                        long chatId = jsonMessage.getLong("chat_id");
                        // Unlike the call case, no clock delta is added here.
                        final long messageId = (long) (jsonMessage.getDouble("time") * 1000);
                        ChatNotificationHelper.handleLiveTypingPush(jsonMessage.getLong("user_id"), chatId, messageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "stories_updated":
                    // The "updated" value is in seconds and is passed on in milliseconds.
                    long stamp = (long) (jsonMessage.getDouble("updated") * 1000);
                    manager.updateRepository.requestUpdate(stamp);
                    break;
                case "wall_like": {
                    // All three wall event types are forwarded the same way, wrapping the whole
                    // frame as push data.
                    manager.messageDispatcher.handlePush(new PushNotificationHandler.PushData(jsonMessage));
                    break;
                }
                case "wall_comment": {
                    manager.messageDispatcher.handlePush(new PushNotificationHandler.PushData(jsonMessage));
                    break;
                }
                case "wall_like_delete": {
                    manager.messageDispatcher.handlePush(new PushNotificationHandler.PushData(jsonMessage));
                    break;
                }
                case "info":
                    // Delta is the local clock minus server time in ms. The saved value comes from
                    // TimeFormatter, or from preferences under a fixed key when that is 0. For
                    // example, server 1000.0 s against local 1,002,500 ms gives 2500; with 1200
                    // saved the gap of 1300 exceeds 1000, so 2500 is stored and applied.
                    long lastTimestamp = (long) (jsonMessage.getDouble("current_timestamp") * 1000);
                    long delta = System.currentTimeMillis() - lastTimestamp;
                    long serverTimeSaved = TimeFormatter.getInstance().getServerTimeDelta() != 0 ? TimeFormatter.getInstance().getServerTimeDelta() : TinyDbWrap.TinyDbHolder.getInstance().getLong("mzcnvngmnjgdcbhg", 0L);
                    if (Math.abs(delta - serverTimeSaved) > 1000L) {
                        TinyDbWrap.TinyDbHolder.getInstance().putLong("mzcnvngmnjgdcbhg", delta);
                        TimeFormatter.getInstance().setServerTimeDelta(delta);
                    }
                    break;
            }
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }

    /**
     * Parses the message and ignores it if parsing yields null; the batch is marked live rather
     * than history, with no notification, but with sound and push handling on.
     */
    private static void processSystemMessage(JSONObject jObj) {
        Message message = ChatMessages.parseMessage(jObj.toString());
        if (message != null) {
            MessageProcessor.MessageBatch batch = new MessageProcessor.MessageBatch(message);
            batch.fromHistory = false;
            batch.showNotification = false;
            batch.playSound = true;
            batch.pushEnabled = true;
            MessageProcessor.getInstance().processMessages(batch);
        }
    }

    @Override
    public final void onMessage(byte[] bytes) {
    }

    /**
     * Always asks for a retry; tryReconnectUserSocket then requires the foreground, a token and a
     * network.
     */
    @Override
    public final void onDisconnect(int code, String reason) {
        manager.systemSocketConnected = false;
        new StringBuilder("systemsocket onDisconnect code = ").append(code).append(" reason = ").append(reason);
        manager.scheduleUserSocketRetry();
    }

    /**
     * A retry is scheduled only for HTTP errors other than 403. A 403 stops the scheduler, which
     * ends the heartbeat and queued tasks, and later executeTask calls only report.
     */
    @Override
    public final void onError(Exception error) {
        manager.systemSocketConnected = false;
        new StringBuilder("systemsocket onErrorReceived error = ").append(error.getMessage());
        error.printStackTrace();
        CysavikApp.reportNonFatal(error);
        if (error instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) error).getStatusCode();
            if (statusCode == 403) {
                manager.scheduler.shutdownNow();
                CysavikApp.logoutInvalidToken();
                return;
            } else if (statusCode == 410) {
                CysavikApp.reportNonFatalOfType(ThrowNonFatalType.SEND_TO_FABRIC, new CustomRuntimeException("Socket: failed to connect error 410 chat_id = " + manager.currentChatInfo.getId()));
            }
            manager.scheduleUserSocketRetry();
        }
    }

    /**
     * Pings while connected and sends "--online--" when the manager is in the foreground but
     * AppState reports the app inactive. It reschedules itself every 10 s in the foreground or 50
     * s in the background, even while disconnected.
     */
    static final class HeartbeatTask implements Runnable {
        final UserSocketListener parent;

        HeartbeatTask(UserSocketListener parent) {
            this.parent = parent;
        }

        @Override
        public final void run() {
            if (parent.manager.userSocketClient != null && parent.manager.userSocketClient.isConnected()) {
                parent.manager.userSocketClient.ping();
                if (parent.manager.isForeground && !AppState.isAppActive()) {
                    parent.manager.userSocketClient.send("--online--");
                }
            }
            long delay = parent.manager.isForeground ? 10_000L : 50_000L;
            // Storing each new future lets closeUserSocket cancel the next run; after shutdown
            // scheduleTask returns null and the chain ends.
            parent.manager.userHeartbeatTask = parent.manager.scheduleTask(this, delay);
        }
    }
}
