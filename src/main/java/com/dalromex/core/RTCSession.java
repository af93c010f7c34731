package com.dalromex.core;

import android.content.Context;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.dalromex.CallSessionManager;
import com.dalromex.consts.Consts;
import com.dalromex.core.util.RTCConfig;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.StatsReport;

/**
 * One call: the signalling channel to the call's room and the media connection with the other
 * party. Signalling messages are JSON objects with a "type":
 * <ul>
 * <li>sent: "join" (caller_id, conference_type, direction) when the room opens, "accept" when the
 * callee answers, "message" (text), "standby" (value), "bye" (reason) when this side ends;</li>
 * <li>received: "user_online" / "user_offline" (user_id), "accept", "message", "standby", "bye"
 * (user_id, reason) from the other party, and "error" (reason) when the server refuses the call.</li>
 * </ul>
 * Close reasons are the REASON_* values given to RTCSessionConnectionCallbacks.onSessionClosed.
 */
public class RTCSession implements AppRTCClient.SignalingEvents {

    /** Hung up after talking. */
    public static final int REASON_HANG_UP = Consts.ConferenceStatus.REASON_HANG_UP;
    public static final int REASON_BUSY = 1;
    /** Hung up before the call was answered. */
    public static final int REASON_CANCELLED = 2;
    public static final int REASON_REJECTED = Consts.ConferenceStatus.REASON_REJECTED;
    public static final int REASON_CONNECTION_PROBLEM = 4;
    public static final int REASON_NO_ANSWER = 5;
    public static final int REASON_BLACKLIST = 6;
    public static final int REASON_NOT_FOLLOWER = 7;
    public static final int REASON_RECONNECTION_TIMEOUT = 8;
    public static final int REASON_UPGRADE_REQUIRED = 9;
    public static final int REASON_USER_OFFLINE = 10;

    private final CallSessionManager.CallParams params;
    private final AppRTCClient.RoomConnectionParameters roomParameters;
    private final AppRTCClient appRTCClient;
    private final PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private final MediaStreamManager mediaStreamManager;
    private final CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;
    private final long localStartTime = System.currentTimeMillis();
    private final List<Runnable> pendingEvents = new ArrayList<>();

    private RTCSessionConnectionCallbacks callbacks;
    private boolean callbacksSet;
    private volatile boolean connectedToRoom;
    private volatile boolean callAccepted;
    private volatile long startConnectionTime;
    private volatile long opponentOnline;
    private volatile boolean closed;
    private Future<?> answerTimeout;

    private RTCSession(CallSessionManager.CallParams params, AppRTCClient.RoomConnectionParameters roomParameters,
                       PeerConnectionClient.PeerConnectionParameters peerConnectionParameters, EglBase.Context eglContext,
                       Context context, CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        this.params = params;
        this.roomParameters = roomParameters;
        this.peerConnectionParameters = peerConnectionParameters;
        this.mediaStreamManager = new MediaStreamManager(context);
        this.cameraEventsHandler = cameraEventsHandler;
        this.appRTCClient = new AppRTCClient(this);
    }

    /** Builds the session and starts joining its room. */
    public static RTCSession initSession(CallSessionManager.CallParams params, AppRTCClient.RoomConnectionParameters roomParameters,
                                         PeerConnectionClient.PeerConnectionParameters peerConnectionParameters,
                                         EglBase.Context eglContext, Context context,
                                         CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        RTCSession session = new RTCSession(params, roomParameters, peerConnectionParameters, eglContext, context, cameraEventsHandler);
        session.appRTCClient.connectToRoom(roomParameters);
        return session;
    }

    /** Events that came before the callbacks were set are handed over now, in order. */
    public void setRTCSessionConnectionCallbacks(RTCSessionConnectionCallbacks callbacks) {
        List<Runnable> pending;
        synchronized (this) {
            this.callbacks = callbacks;
            pending = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            callbacksSet = pending.isEmpty();
        }
        while (!pending.isEmpty()) {
            for (Runnable event : pending) {
                event.run();
            }
            synchronized (this) {
                pending = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
                callbacksSet = pending.isEmpty();
            }
        }
    }

    private void dispatch(Runnable event) {
        synchronized (this) {
            if (!callbacksSet) {
                pendingEvents.add(event);
                return;
            }
        }
        event.run();
    }

    private synchronized RTCSessionConnectionCallbacks callbacks() {
        return callbacks;
    }

    public void setRTCClientVideoTracksCallbacks(MediaStreamManager.RTCClientVideoTracksCallbacks videoTracksCallbacks) {
        mediaStreamManager.setRTCClientVideoTracksCallbacks(videoTracksCallbacks);
    }

    public MediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public boolean isConnectedToRoom() {
        return connectedToRoom;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    /** When media connected with the other party, 0 before. */
    public long getStartConnectionTime() {
        return startConnectionTime;
    }

    public Long getCallerID() {
        return params.getCallerId();
    }

    public List<User> getOpponents() {
        return params.getOpponentsList();
    }

    public Long geChatId() {
        return params.getChatId();
    }

    /** The id of the other party while it is in the room, 0 otherwise. */
    public long getOpponentOnline() {
        return opponentOnline;
    }

    public boolean isCallAccepted() {
        return callAccepted;
    }

    private boolean isCaller() {
        return params.amICaller();
    }

    private boolean isVideo() {
        return params.getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_VIDEO;
    }

    private Long opponentId() {
        List<User> opponents = params.getOpponentsList();
        return opponents != null && !opponents.isEmpty() ? opponents.get(0).getId() : Long.valueOf(0L);
    }

    /** The callee answers: the caller is told and media starts. */
    public void acceptCall() {
        if (closed || callAccepted) {
            return;
        }
        callAccepted = true;
        appRTCClient.send("accept", null);
        connectMedia();
    }

    private void connectMedia() {
        if (closed || startConnectionTime > 0) {
            return;
        }
        startConnectionTime = System.currentTimeMillis();
        createLocalMedia();
        if (isVideo()) {
            mediaStreamManager.initRemoteVideo();
        }
        final Long userId = opponentId();
        dispatch(() -> {
            RTCSessionConnectionCallbacks cb = callbacks();
            if (cb != null) {
                cb.onConnectedToUser(params, userId);
                cb.onPeerConnectionStatsReady(getStats());
            }
        });
    }

    /** The local tracks: the camera's for a video call (WebRTC does the capture). */
    private void createLocalMedia() {
        if (isVideo()) {
            mediaStreamManager.initLocalVideo();
            if (cameraEventsHandler != null) {
                cameraEventsHandler.onCameraOpening(peerConnectionParameters.useCamera2 ? "camera2" : "camera1");
            }
        }
    }

    /** What this side knows of the connection: codec, whether it is up, and for how long. */
    private StatsReport[] getStats() {
        long now = System.currentTimeMillis();
        long since = startConnectionTime;
        StatsReport.Value[] values = new StatsReport.Value[]{
                new StatsReport.Value("googCodecName", isVideo() ? peerConnectionParameters.videoCodec : peerConnectionParameters.audioCodec),
                new StatsReport.Value("googConnected", String.valueOf(since > 0)),
                new StatsReport.Value("googDurationMs", String.valueOf(since > 0 ? now - since : 0))
        };
        return new StatsReport[]{new StatsReport("connection", "googCandidatePair", now, values)};
    }

    public void sendDataMessage(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        appRTCClient.send("message", message);
    }

    public void sendStandby(boolean standby) {
        JsonObject message = new JsonObject();
        message.addProperty("value", standby);
        appRTCClient.send("standby", message);
    }

    /** Camera and microphone may be used now. */
    public void gotPermissions(Context context) {
        if (startConnectionTime > 0) {
            createLocalMedia();
        }
    }

    /**
     * Ends the call on this side. Unless the other party or the server already ended it, the other
     * party is told why: after talking it was hung up, a callee that never answered rejected it,
     * a caller cancelled it.
     */
    public void destroy() {
        boolean tell;
        synchronized (this) {
            tell = !closed;
            closed = true;
            pendingEvents.clear();
        }
        cancelAnswerTimeout();
        if (tell) {
            JsonObject bye = new JsonObject();
            bye.addProperty("reason", startConnectionTime > 0 ? REASON_HANG_UP
                    : !isCaller() && !callAccepted ? REASON_REJECTED : REASON_CANCELLED);
            appRTCClient.send("bye", bye);
        }
        appRTCClient.disconnectFromRoom();
        mediaStreamManager.release();
        if (cameraEventsHandler != null && isVideo()) {
            cameraEventsHandler.onCameraClosed();
        }
    }

    /** The session ended from the other side, the server or a timeout; this side is told once. */
    private void closeWith(final Long userId, final int reason, boolean tellOther) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        cancelAnswerTimeout();
        if (tellOther) {
            JsonObject bye = new JsonObject();
            bye.addProperty("reason", REASON_CANCELLED);
            appRTCClient.send("bye", bye);
        }
        dispatch(() -> {
            RTCSessionConnectionCallbacks cb = callbacks();
            if (cb != null) {
                cb.onSessionClosed(params, userId, reason);
            }
        });
    }

    private void startAnswerTimeout() {
        ScheduledExecutorService scheduler = CysavikApp.getInstance().getCommonScheduler();
        if (scheduler == null) {
            return;
        }
        answerTimeout = scheduler.schedule(() -> {
            if (!callAccepted) {
                closeWith(opponentId(), REASON_NO_ANSWER, true);
            }
        }, RTCConfig.getAnswerTimeInterval(), TimeUnit.SECONDS);
    }

    private void cancelAnswerTimeout() {
        Future<?> timeout = answerTimeout;
        if (timeout != null) {
            timeout.cancel(false);
        }
    }

    // ---- AppRTCClient.SignalingEvents ----

    @Override
    public void onChannelOpen() {
        JsonObject join = new JsonObject();
        join.addProperty("caller_id", roomParameters.callerId);
        join.addProperty("conference_type", Consts.ConferenceType.getStringValue(roomParameters.conferenceType));
        join.addProperty("direction", isCaller() ? "outgoing" : "incoming");
        appRTCClient.send("join", join);
        connectedToRoom = true;
        if (isCaller()) {
            startAnswerTimeout();
        }
        dispatch(() -> {
            RTCSessionConnectionCallbacks cb = callbacks();
            if (cb != null) {
                cb.onConnectedToRoom(params);
            }
        });
    }

    @Override
    public void onChannelMessage(JsonObject message) {
        String type = message.has("type") ? message.get("type").getAsString() : "";
        final Long userId = message.has("user_id") && !message.get("user_id").isJsonNull()
                ? message.get("user_id").getAsLong() : opponentId();
        if (userId.equals(CurrentUser.getCurrentUserId())) {
            return;
        }
        switch (type) {
            case "user_online":
                opponentOnline = userId;
                dispatch(() -> {
                    RTCSessionConnectionCallbacks cb = callbacks();
                    if (cb != null) {
                        cb.onUserOnline(params, userId);
                    }
                });
                break;
            case "user_offline":
                opponentOnline = 0;
                if (startConnectionTime > 0) {
                    dispatch(() -> {
                        RTCSessionConnectionCallbacks cb = callbacks();
                        if (cb != null) {
                            cb.onDisconnectedFromUser(params, userId);
                        }
                    });
                }
                break;
            case "accept":
                if (isCaller() && !callAccepted) {
                    callAccepted = true;
                    cancelAnswerTimeout();
                    dispatch(() -> {
                        RTCSessionConnectionCallbacks cb = callbacks();
                        if (cb != null) {
                            cb.onCallAccepted(params, userId);
                        }
                    });
                    connectMedia();
                }
                break;
            case "message":
                if (message.has("text")) {
                    final String text = message.get("text").getAsString();
                    dispatch(() -> {
                        RTCSessionConnectionCallbacks cb = callbacks();
                        if (cb != null) {
                            cb.onMessage(text, userId);
                        }
                    });
                }
                break;
            case "standby":
                final boolean standby = message.has("value") && message.get("value").getAsBoolean();
                dispatch(() -> {
                    RTCSessionConnectionCallbacks cb = callbacks();
                    if (cb != null) {
                        cb.onStandby(params, userId, standby);
                    }
                });
                break;
            case "bye":
            case "error":
                closeWith(userId, message.has("reason") ? message.get("reason").getAsInt() : REASON_CONNECTION_PROBLEM, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onChannelError(String description) {
        closeWith(opponentId(), startConnectionTime > 0 ? REASON_RECONNECTION_TIMEOUT : REASON_CONNECTION_PROBLEM, false);
    }

    @Override
    public void onChannelClose() {
        closeWith(opponentId(), REASON_CONNECTION_PROBLEM, false);
    }
}
