/*
 * Keeps one process-wide WebRTC call and runs its whole lifecycle: start, accept, reject, hang up,
 * tear down, and recording how the call ended. startCall does a quick check on the caller's thread
 * and then runs syncStartCall on the common pool. syncStartCall builds the connection parameters,
 * waits for CallService to hand over connection callbacks, creates the RTCSession and starts the
 * audio manager. Every close goes through closeCurrentSession, which queues the synchronized
 * syncCloseCurrentSession; that sends the call message, records a missed call or the duration, and
 * releases the audio, the session and the EGL context. currentSession, mCallParams, mCallInfo,
 * mCallData and isCallInit are set when a call starts and cleared on close. CallParams carries the
 * parcelable call setup and CallData holds per-call UI flags, including a timed video-switch
 * request.
 */
package com.dalromex;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.api.ApiResult;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.CallInfo;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.exception.CriticalCallException;
import com.cysavik.exception.NonFatalException;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.chat.ChatMessages.SendCallMessageTask;
import com.dalromex.consts.Consts;
import com.dalromex.core.AppRTCAudioManager;
import com.dalromex.core.AppRTCClient;
import com.dalromex.core.MediaStreamManager;
import com.dalromex.core.PeerConnectionClient;
import com.dalromex.core.RTCSession;
import com.dalromex.core.RTCSessionConnectionCallbacks;
import com.dalromex.service.CallService;
import com.dalromex.ui.activity.CallActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

/**
 * A single instance is created through InstanceHolder; the private constructor cannot be called
 * from outside, so every caller reaches this object through getInstance.
 */
public class CallSessionManager {
    private static final String TAG = "CallSessionManager";
    /**
     * Only this index of any opponent list is ever read, so just the first opponent of a call is
     * used.
     */
    private static final int FIRST_OPPONENT = 0;
    /**
     * Non-null from setupCall until clearSession; most public methods test it first and fall back
     * to null, false or a default when no call is running.
     */
    private RTCSession currentSession;

    /**
     * Call record of the running call, created once in setupConversation and nulled by setMissed,
     * by setConversationDuration with isFinish, or by clearSession.
     */
    private CallInfo mCallInfo;
    /**
     * True once syncStartCall commits to a call and false as the first step of
     * syncCloseCurrentSession, so getOpponent and getCallParams can answer before the session
     * object exists.
     */
    private boolean isCallInit;

    /**
     * Set by syncStartCall and nulled at the end of syncCloseCurrentSession; the video-switch
     * methods change its conference type during a call.
     */
    private CallParams mCallParams;

    private AtomicBoolean mCallPush = new AtomicBoolean(false);

    /**
     * Created lazily by obtainEglBaseContext and released and nulled in clearSession, so each call
     * after a teardown gets a new EGL context.
     */
    private EglBase rootEglBase;

    /**
     * Handed over by CallService through setSessionConnectionCallbacks; setupCall waits for it
     * before creating a session.
     */
    private RTCSessionConnectionCallbacks mSessionConnectionCallbacks;

    private LightSensorManager mLightSensorManager;

    /**
     * True while the local camera is turned off by setLocalVideoEnabled(false); clearSession
     * resets it for the next call.
     */
    private boolean mOffCamera;
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;

    /**
     * Built once in the constructor and reused for every call: registerLocalAudioManager starts
     * it, acceptCall switches it to call mode and clearSession closes it.
     */
    @NonNull
    private LocalAppRTCAudioManager mAppRTCAudioManager;
    /**
     * Kept here so callbacks registered before a session exists are still attached in setupCall;
     * syncCloseCurrentSession drops them.
     */
    private MediaStreamManager.RTCClientVideoTracksCallbacks mRTCClientVideoTracksCallbacks;
    /**
     * Per-call UI state, created in syncStartCall and destroyed in syncCloseCurrentSession, which
     * cancels any pending auto-decline timer.
     */
    private CallData mCallData;

    /**
     * The holder class is initialized on the first call, so the constructor runs once and later
     * calls get the same object.
     */
    public static CallSessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private CallSessionManager(Context context) {
        initCallServiceConnection(context);
        // Only camera errors have a visible effect, a toast with the error text; the other camera
        // events do nothing.
        cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                MessageHelper.showToast(s);
            }

            @Override
            public void onCameraDisconnected() {
            }

            @Override
            public void onCameraFreezed(String s) {
            }

            @Override
            public void onCameraOpening(String s) {
                String tag = TAG;
            }

            @Override
            public void onFirstFrameAvailable() {
            }

            @Override
            public void onCameraClosed() {
                String tag = TAG;
            }
        };

        // On each audio device change, the speaker button state is updated, with true only when
        // the new device is the speakerphone.
        mAppRTCAudioManager = LocalAppRTCAudioManager.create(CysavikApp.getInstance(), new AppRTCAudioManager.OnAudioManagerStateListener() {
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {
                getInstance().changeButtonState(audioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        });
    }

    /**
     * Quick check so no work is queued when a call is already set up, unless checkBadSituation
     * finds a stale session and flags these params; syncStartCall repeats the test under the lock
     * because state can change in between.
     */
    public void startCall(CallParams callParams) {
        if (!isCallInit() || checkBadSituation(callParams)) {
            CysavikApp.getInstance().executeOnCommonPool(() -> syncStartCall(callParams));
        }
    }

    /**
     * Synchronized together with syncCloseCurrentSession so that building and tearing down a call
     * never interleave; returns true only when a new call was built.
     */
    private synchronized boolean syncStartCall(CallParams callParams) {
        new StringBuilder("startCall is already init = ").append(isCallInit).append(" is session exist ").append(currentSession != null);
        if (isCallInit() && !callParams.isBadSituation) {
            return false;
        }

        // Since && binds tighter than ||, the old session is closed when the params are flagged
        // bad, or when an outgoing call starts while an incoming one is still not shown. The close
        // runs inline, already holding the lock, so the session is gone before the existSession
        // test below.
        if (callParams.isBadSituation || isIncomingExistAndNotShown() && callParams.getCallDirectionType() == Consts.CallDirectionType.OUTGOING) {
            CysavikApp.reportNonFatal(new NonFatalException("startCall Outgoing while got not shown incoming"));
            syncCloseCurrentSession(true, false, null);
        }
        // A call starts only when no session remains and the first opponent is not the current
        // user; otherwise isCallInit and the params stay as they were.
        if (!existSession() && checkOps(callParams.getOpponentsList())) {
            isCallInit = true;
            mCallParams = callParams;
            mCallData = new CallData();
            // The EGL context is created before makeCall; setupCall asks again and gets the same
            // context back.
            obtainEglBaseContext();
            makeCall();
            return true;
        }
        return false;
    }

    /**
     * True only for an incoming session that has not yet connected to its room.
     */
    private boolean isIncomingExistAndNotShown() {
        new StringBuilder("isIncomingExistAndNotShown currentSession exist =").append(currentSession != null).append("  mCallParams = ").append(mCallParams != null ? mCallParams.getCallDirectionType() : "null ").append(" currentSession.isConnectedToRoom() ").append(currentSession != null ? currentSession.isConnectedToRoom() : "null");
        return currentSession != null && mCallParams != null && mCallParams.isIncomingCall() && !currentSession.isConnectedToRoom();
    }

    /**
     * A call is shown when a session exists and is not an incoming one still waiting to connect.
     */
    public boolean isShowCall() {
        return existSession() && !isIncomingExistAndNotShown();
    }

    /**
     * An empty list gives false, and so does a list whose first user is the current user, which
     * blocks calling oneself.
     */
    private boolean checkOps(List<User> userTempList) {
        return userTempList.size() > 0 && !userTempList.get(FIRST_OPPONENT).getId().equals(CurrentUser.getCurrentUserId());
    }

    /**
     * The session must exist before the audio manager starts, since registerLocalAudioManager
     * reads the conference type from the params set just before.
     */
    private void makeCall() {
        setupCall();
        registerLocalAudioManager();
        EventBus.getDefault().post(new Event.ApiResultEvent(new ApiResult<>()));
        CallService.sendEventBusMessages(11117);
    }

    private void setupCall() {
        // The room is keyed by the chat id as a string; the caller id and conference type go along
        // with it.
        AppRTCClient.RoomConnectionParameters rtcClientParams = getRtcClientParams(mCallParams.getChatId(), mCallParams.getCallerId(), mCallParams.getConferenceType());
        PeerConnectionClient.PeerConnectionParameters peerConnectionParams = getPeerConnectionParams(mCallParams.getConferenceType(), mCallParams.getCallDirectionType());

        // Polls every 50 ms for up to 5000 ms, about 100 checks, while CallService starts and
        // registers its callbacks. This runs on the pool thread, so the thread that called
        // startCall is not held up. After a timeout the problem is reported and the session is
        // still created with null callbacks.
        if (mSessionConnectionCallbacks == null) {
            CallService.startCallService(CysavikApp.getInstance(), 1015);

            // wait up to 5 seconds for the service to register its callbacks
            final long starTimer = System.currentTimeMillis();
            while (mSessionConnectionCallbacks == null && System.currentTimeMillis() - starTimer < 5000L) {
                SystemClock.sleep(50);
            }
            if (mSessionConnectionCallbacks == null) {
                CysavikApp.reportNonFatal(new CriticalCallException("mSessionConnectionCallbacks null after start service"));

            }
        }
        // The session shares the root EGL context and the camera handler defined in the
        // constructor.
        currentSession = RTCSession.initSession(mCallParams, rtcClientParams, peerConnectionParams, obtainEglBaseContext(), CysavikApp.getInstance().getBaseContext(), cameraEventsHandler);
        new StringBuilder("mSessionConnectionCallbacks exist = ").append(mSessionConnectionCallbacks != null);
        currentSession.setRTCSessionConnectionCallbacks(mSessionConnectionCallbacks);
        // The call record takes the audio media type for an audio conference and the video type
        // for any other conference.
        setupConversation(mCallParams.getOpponentsList().get(FIRST_OPPONENT), mCallParams.mCallDirectionType, mCallParams.getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO ? Consts.CallMediaType.AUDIO : Consts.CallMediaType.VIDEO);
        // Attaches video callbacks that the UI registered before this session existed.
        if (mRTCClientVideoTracksCallbacks != null) {
            currentSession.setRTCClientVideoTracksCallbacks(mRTCClientVideoTracksCallbacks);
        }
    }

    private AppRTCClient.RoomConnectionParameters getRtcClientParams(Long chatId, Long callerId, Consts.ConferenceType conferenceType) {
        return new AppRTCClient.RoomConnectionParameters("voip0.callserver.example", "/ws/1.0/call_chat/", "8710", chatId.toString(), callerId, conferenceType, false);
    }

    /**
     * The parameters depend only on the conference type; the direction argument is not used.
     */
    private PeerConnectionClient.PeerConnectionParameters getPeerConnectionParams(Consts.ConferenceType conferenceType, Consts.CallDirectionType callDirectionType) {
        boolean videoDisabled = conferenceType == Consts.ConferenceType.CONFERENCE_TYPE_VIDEO;
        return CallUtils.getPeerConnectionParameters(videoDisabled);
    }

    @Nullable
    public MediaStreamManager getMediaStreamManager() {
        if (currentSession != null) {
            return currentSession.getMediaStreamManager();
        }
        return null;
    }

    /**
     * A session counts as stale when it exists, has no media connection, is not connected to its
     * room and started more than 5*60*1000 = 300000 ms ago. For example, a session from 6 minutes
     * ago gives a diff of 360000 > 300000, so the params are flagged and syncStartCall closes that
     * session first.
     */
    private boolean checkBadSituation(CallParams callParams) {
        if (existSession() && !isCalling() && !currentSession.isConnectedToRoom() && System.currentTimeMillis() - currentSession.getLocalStartTime() > 5 * 60 * 1000) {
            CysavikApp.reportNonFatal(new CriticalCallException("checkBadSituation true diff " + (System.currentTimeMillis() - currentSession.getLocalStartTime())));
            callParams.setBadSituation(true);
            return true;
        }
        return false;
    }

    /**
     * With no session or no stream manager, audio is reported as enabled.
     */
    public boolean isAudioEnabled(){
        return currentSession == null || currentSession.getMediaStreamManager() == null || currentSession.getMediaStreamManager().isAudioEnabled();
    }

    /**
     * A start connection time above zero means media has connected; before that the call is still
     * ringing or connecting.
     */
    public boolean isCalling() {
        return currentSession != null && currentSession.getStartConnectionTime() > 0;
    }

    public boolean existSession() {
        return currentSession != null;
    }

    /**
     * Falls back to audio when no call params exist.
     */
    public Consts.ConferenceType getConferenceType() {
        if (mCallParams != null) {
            return mCallParams.getConferenceType();
        }
        return Consts.ConferenceType.CONFERENCE_TYPE_AUDIO;
    }


    /**
     * Fills the call record only once per call; a second call finds mCallInfo set and just reports
     * it. The timestamp is shifted by the server time delta, e.g. 1000000 - 200 = 999800.
     */
    private void setupConversation(User opponentUser, Consts.CallDirectionType callDirectionType, Consts.CallMediaType mediaType) {
        new StringBuilder("setupConversation user ").append(opponentUser.getId()).append(" mCallInfo is exist = ").append(mCallInfo != null);
        if (mCallInfo == null) {
            mCallInfo = new CallInfo();
            mCallInfo.setCallType(callDirectionType);
            mCallInfo.setMediaType(mediaType);
            mCallInfo.setTimestamp(mCallParams.timestamp - TimeFormatter.getInstance().getServerTimeDelta());
            mCallInfo.setUser(opponentUser);
        } else {
            CysavikApp.reportNonFatal(new RuntimeException("call setupConversation when old mCallInfo not null"));
        }
    }

    /**
     * Plays the end sound and treats the close as not user-rejected.
     */
    public void closeCurrentSession(@Nullable Consts.ConferenceStatus conferenceStatus) {
        closeCurrentSession(true, false, conferenceStatus);
    }

    /**
     * Same as above, but lets the caller skip the end sound.
     */
    public void closeCurrentSession(boolean playEndSound, @Nullable Consts.ConferenceStatus conferenceStatus) {
        closeCurrentSession(playEndSound, false, conferenceStatus);
    }

    /**
     * Does nothing without a session; the teardown itself runs on the common pool.
     */
    private void closeCurrentSession(boolean playEndSound, boolean isUserRejected, @Nullable Consts.ConferenceStatus conferenceStatus) {
        new StringBuilder("closeCurrentSession playEndSound ").append(playEndSound).append(" isUserRejected ").append(isUserRejected);
        if (currentSession != null) {
            CysavikApp.getInstance().executeOnCommonPool(() -> syncCloseCurrentSession(playEndSound, isUserRejected, conferenceStatus));
        }
    }

    /**
     * isCallInit is cleared even when the session is already gone, so a call that was initialized
     * but never got a session does not stay marked as running.
     */
    private synchronized void syncCloseCurrentSession(boolean playEndSound, boolean isUserRejected, @Nullable Consts.ConferenceStatus conferenceStatus) {
        isCallInit = false;
        if (currentSession == null) {
            return;
        }

        stopLightSensorListener();
        mRTCClientVideoTracksCallbacks = null;
        CallService.stopCall();

        // Only the caller sends the call message, and only when a status is given; rejectCall
        // passes null, so rejecting sends nothing.
        if (conferenceStatus != null && mCallParams.amICaller()) {
            sendCallMessage(conferenceStatus);
        }

        if (playEndSound) {
            CallService.endCall();
        }
        // Runs while currentSession is still set, because the popup check reads the conversation
        // duration from it.
        if (mCallInfo != null) {
            openCallFeedbackPopup(getConferenceType(), mCallInfo.getCallType());
        }

        // Zero means media never connected, so the call is logged as missed. Otherwise the
        // duration is stored and analytics get whole seconds, e.g. 125400 ms / 1000 = 125.
        long conversationDuration = getConversationDuration();
        if (conversationDuration == 0) {
            setMissed(currentSession.getCallerID(), isUserRejected);
        } else {
            setConversationDuration(conversationDuration, true);
            GoogleAnalyticsTracker.sendEvent("Call", "Call finished", getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO ? "Audio" : "Video", conversationDuration / 1000);
        }

        // clearSession must come before the params are nulled; destroying CallData cancels any
        // pending video-switch timer.
        clearSession();
        mCallParams = null;
        if (mCallData != null) {
            mCallData.destroy();
        }
        mCallData = null;
    }

    /**
     * Closes the audio first, then destroys the session, then releases the EGL context that was
     * given to the session. Nulling rootEglBase makes the next obtainEglBaseContext create a new
     * one, and currentSession is nulled last.
     */
    private void clearSession() {
        mAppRTCAudioManager.close();
        currentSession.destroy();
        rootEglBase.release();
        rootEglBase = null;
        CallService.sendEventBusMessages(11116);
        mCallInfo = null;
        CallService.stopStartAndDuringCallSound();
        mOffCamera = false;
        mLightSensorManager = null;
        currentSession = null;
    }

    /**
     * Calls shorter than 1000 ms are ignored. The stored counter is incremented and then read
     * back; when it reaches a multiple of 7 (for example 14), the event is posted on the main
     * handler 2000 ms later.
     */
    private void openCallFeedbackPopup(Consts.ConferenceType confType, Consts.CallDirectionType type) {
        if (getConversationDuration() < 1000) return;
        String key = "asgaagwoob;zals";
        TinyDbWrap.TinyDbHolder.getInstance().incrementCounter(key);
        TinyDbWrap.TinyDbHolder.getInstance();
        int numberOfCalls = TinyDbWrap.TinyDbHolder.getInstance().getInt(key, 0);
        // show the feedback popup on every 7th finished call
        if (numberOfCalls % 7 == 0) {
            CysavikApp.getInstance().mainHandler.postDelayed(() -> EventBus.getDefault().post(new Event.CallTypeEvent(confType, type)), 2000);
        }
    }

    /**
     * With isFinish true the record is dropped after the duration is set, so a later setMissed
     * finds nothing to change.
     */
    private void setConversationDuration(long callDuration, boolean isFinish) {
        new StringBuilder("setConversationDuration duration = ").append(callDuration).append(" mCallInfo!=null ").append(mCallInfo != null).append(" stop =").append(isFinish);
        if (mCallInfo != null) {
            new StringBuilder("setConversationDuration duration id = ").append(mCallInfo.getId());
            mCallInfo.setDuration(callDuration);
            if (isFinish) {
                mCallInfo = null;
            }
        } else {
            CysavikApp.reportNonFatal(new RuntimeException("setConversationDuration mCallInfo = null; duration = " + callDuration));
        }
    }

    /**
     * Returns 0 with no session or no media connection yet; otherwise the elapsed milliseconds,
     * e.g. a start at 10000 and now at 70000 gives 60000.
     */
    public long getConversationDuration() {
        long time = 0;
        if (currentSession != null) {
            time = currentSession.getStartConnectionTime();
        }
        if (time == 0) {
            return 0;
        }

        return (System.currentTimeMillis() - time);
    }

    /**
     * isOutCanceled receives the user-rejected flag. A call from another user that was not
     * rejected here becomes an unread MISSED record and is logged; any other case gets duration
     * -1. In both branches the record is cleared.
     */
    private void setMissed(long callerId, boolean isOutCanceled) {
        new StringBuilder("setMissed callerId=").append(callerId).append(" UserManager.getMyUserId() =").append(CurrentUser.getCurrentUserId());

        if (mCallInfo != null) {
            if (callerId != CurrentUser.getCurrentUserId() && !isOutCanceled) {
                mCallInfo.getUser();
                mCallInfo.setCallType(Consts.CallDirectionType.MISSED);
                mCallInfo.setIs_read(false);
                CallInfo callForTelemetry = mCallInfo;
                mCallInfo = null;
                ChatNotificationHelper.logIncomingMissedCall(callForTelemetry.getMediaType());
            } else {
                mCallInfo.setDuration(-1);
                mCallInfo = null;
            }
        }
    }

    /**
     * After startCall but before a session exists, the opponent comes from the params; with
     * neither, the result is null.
     */
    public User getOpponent() {
        if (currentSession == null) {
            if (isCallInit) {
                return mCallParams.getOpponentsList().get(FIRST_OPPONENT);
            }
            return null;
        }
        return currentSession.getOpponents().get(FIRST_OPPONENT);
    }

    /**
     * Returns 0L instead of null when there is no opponent.
     */
    public Long getOpponentId() {
        User user = getOpponent();
        if (user != null) {
            return user.getId();
        } else {
            return 0L;
        }
    }

    /**
     * Null when there is no session or the session has no stream manager yet.
     */
    public VideoTrack getRemoteVideoTrack() {
        if (currentSession != null) {
            if (currentSession.getMediaStreamManager() != null) {
                return currentSession.getMediaStreamManager().getRemoteVideoTrack();
            }
        }
        return null;
    }

    /**
     * Null under the same conditions as the remote track.
     */
    public VideoTrack getLocalVideoTrack() {
        if (currentSession != null) {
            if (currentSession.getMediaStreamManager() != null) {
                return currentSession.getMediaStreamManager().getLocalVideoTrack();
            }
        }
        return null;
    }

    /**
     * Ignored when there is no session or no stream manager.
     */
    public void setAudioEnabled(boolean enabled) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            currentSession.getMediaStreamManager().setAudioEnabled(enabled);
        }
    }

    public void startVideoSource() {
    }

    public void stopVideoSource() {
    }

    /**
     * Uses the call record's direction when it exists; after the record is cleared it falls back
     * to the params, and with no call at all it returns false.
     */
    public boolean isIncomingCall() {
        new StringBuilder("isIncomingCall mCallInfo = ").append(mCallInfo);
        if (mCallInfo != null) {
            return mCallInfo.getCallType() == Consts.CallDirectionType.INCOMING;
        } else {
            CallParams params = getCallParams();
            if (params != null) {
                return params.isIncomingCall();
            } else {
                return false;
            }
        }
    }

    /**
     * The camera is reported as on unless setLocalVideoEnabled(false) turned it off during this
     * call.
     */
    public boolean isCameraEnable() {
        new StringBuilder("isCameraEnable = ").append(mOffCamera);
        return !mOffCamera;
    }

    /**
     * Creates the sensor manager at most once per call; clearSession drops it, so each new call
     * needs this again before startLightSensorListener does anything.
     */
    public void setupLightSensorManager(Context context) {
        if (mLightSensorManager == null) {
            mLightSensorManager = new LightSensorManager(context);
        }
    }

    public void startLightSensorListener() {
        if (mLightSensorManager != null) {
            mLightSensorManager.start();
        }
    }

    /**
     * Errors are reported and not rethrown, so syncCloseCurrentSession goes on with the teardown.
     */
    public void stopLightSensorListener() {
        try {
            if (mLightSensorManager != null) {
                mLightSensorManager.stop();
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    private void initCallServiceConnection(Context context) {
    }

    private void registerLocalAudioManager() {
        mAppRTCAudioManager.start(getConferenceType());
    }

    /**
     * The accept steps run at most once per session, because of the isCallAccepted guard; an
     * exception from a session already closing is reported, not thrown.
     */
    public void acceptCall() {
        try {
            if (currentSession != null && !currentSession.isCallAccepted()) {
                currentSession.acceptCall();
                mAppRTCAudioManager.setCallMode();
                CallService.stopRing();
                AppState.isRinging = false;
                CysavikApp.getInstance().appModel.onCallAccepted();
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("acceptCall while session is closed"));
        }
    }

    /**
     * Same as hangUp, then posts an event for UI that did not start the hang-up.
     */
    public void hangUpNotFromActivity() {
        hangUp();
        CallService.sendEventBusMessages(11113);
    }

    /**
     * The status is ACCEPTED when media connected and MISSED otherwise. Without a session or
     * opponent, only the CallService call is stopped.
     */
    public void hangUp() {
        if (currentSession != null && getOpponent() != null) {
            closeCurrentSession(isCalling() ? Consts.ConferenceStatus.ACCEPTED : Consts.ConferenceStatus.MISSED);
            CallService.stopBusy();
        } else {
            CallService.stopCall();
        }
    }

    /**
     * The duration is sent in seconds as a double, e.g. 2500 ms gives 2.5. The teardown calls this
     * before clearSession, while the session and its chat id still exist.
     */
    public static void sendCallMessage(Consts.ConferenceStatus conferenceStatus) {
        long localId = ChatMessages.nextLocalId();
        double conversationDuration = (double) getInstance().getConversationDuration() / 1000;

        String conferenceStringValue = Consts.ConferenceType.getStringValue(getInstance().getConferenceType());
        if (getInstance().getChatId() != null) {
            CysavikApp.getInstance().mainHandler.post(new SendCallMessageTask(localId, conferenceStringValue, conferenceStatus.getMessageCallStatus(), conversationDuration, getInstance().getChatId()));
        } else {
            new Exception("chatId = null").printStackTrace();
        }
    }

    /**
     * Returns true only when an incoming call that has not connected is accepted; rejecting it or
     * hanging up a connected call returns false.
     */
    public boolean stopCallOrTake(boolean isCall) {
        if (isIncomingCall() && !isCalling()) {
            if (isCall) {
                acceptCallNotFromActivity();
                return true;
            } else {
                rejectCallNotFromActivity();
                return false;
            }
        } else {
            hangUpNotFromActivity();
            return false;
        }

    }

    /**
     * Rejects, then posts an event for UI that did not start the rejection.
     */
    public void rejectCallNotFromActivity() {
        rejectCall();
        CallService.sendEventBusMessages(11119);
    }

    /**
     * No end sound and no call message; the user-rejected flag makes setMissed record duration -1
     * instead of a missed call.
     */
    public void rejectCall() {
        closeCurrentSession(false, true, null);
    }

    /**
     * When the call screen is already on top, an event is posted to it; otherwise the call
     * activity is started with accept set to true.
     */
    public void acceptCallNotFromActivity() {
        if (AppUtils.isTopActivity(CallActivity.getStaticComponentName(), CysavikApp.getInstance())) {
            Event.ChatTypingEvent event = new Event.ChatTypingEvent();
            EventBus.getDefault().post(event);
        } else {
            resumeCallActivity(true);
        }
    }

    /**
     * Reopens the call screen as an incoming call for the current session's opponents and chat.
     */
    public void resumeCallActivity(boolean accept) {
        if (currentSession == null) return;
        CallActivity.start(CysavikApp.getInstance(), getConferenceType(), currentSession.getOpponents(), Consts.CallDirectionType.INCOMING, currentSession.geChatId(), accept, false, false);
    }

    public boolean isCallAccepted() {
        return currentSession != null && currentSession.isCallAccepted();
    }

    /**
     * Prepares local video, switches the params to video and sends the request over the session's
     * data channel; the dismiss flag becomes CallData's show-remote value.
     */
    public void offerVideoCall(boolean dismiss) {
        if (currentSession != null) {
            getMediaStreamManager().initLocalVideo();
            mCallParams.setConferenceType(Consts.ConferenceType.CONFERENCE_TYPE_VIDEO);
            currentSession.sendDataMessage("video_request");
            getInstance().getCallData().setShowRemote(dismiss);

            GoogleAnalyticsTracker.sendScreenView("Video call outgoing");
        }
    }

    /**
     * Any pending auto-decline is cancelled first. The answer is sent to the peer; on acceptance
     * both local and remote video are turned on, and on decline the params go back to audio. The
     * CallData timer also calls this with false.
     */
    public void answerVideoSwitch(boolean success) {
        CallService.stopReconnectingSound();
        if (mCallData != null) {
            mCallData.disableSwitchToCamera();
        }

        if (currentSession != null) {
            currentSession.sendDataMessage(success ? "video_request_accepted" : "video_request_declined");
            if (success) {
                mCallParams.setConferenceType(Consts.ConferenceType.CONFERENCE_TYPE_VIDEO);
                currentSession.getMediaStreamManager().setLocalVideoEnabled(true);
                currentSession.getMediaStreamManager().setRemoteVideoEnabled(true);

                GoogleAnalyticsTracker.sendScreenView("Video call successful");
            } else {
                mCallParams.setConferenceType(Consts.ConferenceType.CONFERENCE_TYPE_AUDIO);
            }
        }
    }

    /**
     * Stored even when no session exists, so setupCall can attach it when the next session is
     * created.
     */
    public void setRTCClientVideoTracksCallbacks(MediaStreamManager.RTCClientVideoTracksCallbacks callbacks) {
        mRTCClientVideoTracksCallbacks = callbacks;
        if (currentSession != null) {
            currentSession.setRTCClientVideoTracksCallbacks(callbacks);
        }
    }

    public void switchCamera() {
        MediaStreamManager streamManager = getMediaStreamManager();
        if (streamManager != null) {
            streamManager.switchCameraInput();
        }
    }

    public void switchAudioOutput() {
        MediaStreamManager streamManager = getMediaStreamManager();
        if (streamManager != null) {
            streamManager.switchAudioOutput();
        }
    }

    /**
     * mOffCamera changes only when a stream manager exists, and the peer is told whether the
     * camera is now muted or unmuted.
     */
    public void setLocalVideoEnabled(boolean enable) {
        if (currentSession != null) {
            MediaStreamManager streamManager = currentSession.getMediaStreamManager();
            if (streamManager != null) {
                mOffCamera = !enable;
                streamManager.setLocalVideoEnabled(enable);
                currentSession.sendDataMessage(enable ? "did_unmute_camera" : "did_mute_camera");
            }
        }
    }

    @NonNull
    public LocalAppRTCAudioManager getAppRTCAudioManager() {
        return mAppRTCAudioManager;
    }


    /**
     * Posts one of two event codes, depending on whether the speakerphone is active.
     */
    public void changeButtonState(boolean isSpeaker) {
        if (isSpeaker) {
            CallService.sendEventBusMessages(22235);
        } else {
            CallService.sendEventBusMessages(22236);
        }

    }

    /**
     * Passes the app context to the session once permissions are granted; ignored when there is no
     * session.
     */
    public void gotPermissions() {
        if (currentSession != null) {
            currentSession.gotPermissions(CysavikApp.getInstance().getBaseContext());
        }
    }

    public boolean getCallPush() {
        return mCallPush != null && mCallPush.get();
    }

    public void setCallPush(boolean push) {
        if (mCallPush == null) return;
        mCallPush.set(push);
    }

    public Long getChatId() {
        return currentSession.geChatId();
    }

    public boolean isCallInit() {
        return isCallInit;
    }

    public CallData getCallData() {
        return mCallData;
    }

    /**
     * Creates the EGL root only when none exists, so repeated calls during one call return the
     * same context.
     */
    public EglBase.Context obtainEglBaseContext() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }

    public void setSessionConnectionCallbacks(RTCSessionConnectionCallbacks sessionConnectionCallbacks) {
        mSessionConnectionCallbacks = sessionConnectionCallbacks;
    }

    /**
     * Null once the call is fully torn down, even though the params object may still be referenced
     * elsewhere.
     */
    public CallParams getCallParams() {
        return isCallInit || currentSession != null ? mCallParams : null;
    }

    /**
     * The opponent counts as online when a session exists and reports a nonzero status.
     */
    public boolean getOpponentOnline() {
        return existSession() && currentSession.getOpponentOnline() != 0;
    }

    /**
     * Reads the flag from CallData, which is created in syncStartCall together with the session.
     */
    public boolean getConnectedToRoom() {
        return existSession() && mCallData.getConnectedToRoom();
    }

    public void sendStandbyMode(boolean mode) {
        if (currentSession != null) {
            currentSession.sendStandby(mode);
        }
    }

    /**
     * Describes the call to set up: direction, opponents, media type, chat, caller, server
     * timestamp and the stale-session flag set by checkBadSituation.
     */
    public static class CallParams implements Parcelable {
        private Consts.CallDirectionType mCallDirectionType;
        private List<User> mOpponentsList;
        private Consts.ConferenceType mConferenceType;
        private long timestamp;
        @Nullable
        private Long chatId;
        private Long callerId;
        private boolean isBadSituation;

        public CallParams(@Nullable Long chatId, Long callerId, Consts.CallDirectionType callDirectionType, Consts.ConferenceType conferenceType, List<User> opponentsList, long timestamp) {
            this.chatId = chatId;
            this.callerId = callerId;
            this.timestamp = timestamp;
            mCallDirectionType = callDirectionType;
            mConferenceType = conferenceType;
            mOpponentsList = opponentsList;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: direction, a presence byte
         * and the opponent list, conference type, then a presence byte and value for chatId and
         * for callerId. Any change on one side must be made on the other.
         */
        protected CallParams(Parcel in) {
            mCallDirectionType = (Consts.CallDirectionType) in.readValue(Consts.CallDirectionType.class.getClassLoader());
            if (in.readByte() == 0x01) {
                mOpponentsList = new ArrayList<User>();
                in.readList(mOpponentsList, User.class.getClassLoader());
            } else {
                mOpponentsList = null;
            }
            mConferenceType = (Consts.ConferenceType) in.readValue(Consts.ConferenceType.class.getClassLoader());
            if (in.readByte() == 0x00) {
                chatId = null;
            } else {
                chatId = in.readLong();
            }
            if (in.readByte() == 0x00) {
                callerId = null;
            } else {
                callerId = in.readLong();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(mCallDirectionType);
            if (mOpponentsList == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(mOpponentsList);
            }
            dest.writeValue(mConferenceType);
            if (chatId == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeLong(chatId);
            }
            if (callerId == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeLong(callerId);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<CallParams> CREATOR = new Parcelable.Creator<CallParams>() {
            @Override
            public CallParams createFromParcel(Parcel in) {
                return new CallParams(in);
            }

            @Override
            public CallParams[] newArray(int size) {
                return new CallParams[size];
            }
        };

        public Consts.CallDirectionType getCallDirectionType() {
            return mCallDirectionType;
        }

        public boolean isIncomingCall() {
            return mCallDirectionType == Consts.CallDirectionType.INCOMING;
        }

        public List<User> getOpponentsList() {
            return mOpponentsList;
        }

        public Consts.ConferenceType getConferenceType() {
            return mConferenceType;
        }

        @Nullable
        public Long getChatId() {
            return chatId;
        }

        public Long getCallerId() {
            return callerId;
        }

        /**
         * Compares the caller id with the current user's id, which decides in
         * syncCloseCurrentSession whether this side sends the call message.
         */
        public boolean amICaller() {
            return callerId == CurrentUser.getCurrentUserId();
        }

        public void setConferenceType(Consts.ConferenceType conferenceType) {
            mConferenceType = conferenceType;
        }

        public boolean isBadSituation() {
            return isBadSituation;
        }

        public void setBadSituation(boolean badSituation) {
            isBadSituation = badSituation;
        }
    }

    /**
     * Per-call UI flags; the one with logic is the video-switch request, which declines itself
     * after TIME_TO_REMOVE_SWITCH_CALL seconds.
     */
    public static class CallData {

        public static final boolean SHOW_REMOTE_DEFAULT = true;
        /**
         * Delay in seconds before an unanswered video request is declined.
         */
        public static final int TIME_TO_REMOVE_SWITCH_CALL = 20;

        private boolean mRequestSwitchToCamera;
        private Future mSwitchToCameraRemover;

        private boolean mShowRemote = SHOW_REMOTE_DEFAULT;

        private boolean mConnectedToRoom;

        private boolean mStandbyMode;

        public boolean isRequestSwitchToCamera() {
            return mRequestSwitchToCamera;
        }

        /**
         * Sets the request flag and hides the remote view. If the shared scheduler exists, a
         * decline is queued: a request at t=0 with no answer by t=20 s runs
         * answerVideoSwitch(false), which cancels this state through disableSwitchToCamera.
         */
        public void enableSwitchToCamera() {
            mRequestSwitchToCamera = true;

            ScheduledExecutorService service = CysavikApp.getInstance().getCommonScheduler();
            if (service != null) {
                // decline the video request automatically if it is not answered in time
                mSwitchToCameraRemover = service.schedule(() -> {
                    CallSessionManager.getInstance().answerVideoSwitch(false);
                    EventBus.getDefault().post(new Event.ChatCreatedEvent());

                    String tag = TAG;
                }, TIME_TO_REMOVE_SWITCH_CALL, TimeUnit.SECONDS);
            }

            mShowRemote = false;
        }

        /**
         * Cancels the timer only while it is still pending, interrupting it if it is running, then
         * restores the default show-remote value.
         */
        public void disableSwitchToCamera() {
            mRequestSwitchToCamera = false;

            if (mSwitchToCameraRemover != null && !mSwitchToCameraRemover.isCancelled() && !mSwitchToCameraRemover.isDone()) {
                mSwitchToCameraRemover.cancel(true);
            }
            mSwitchToCameraRemover = null;

            clearShowRemote();
        }

        /**
         * Teardown only needs to cancel the pending video-switch timer and reset the flags.
         */
        public void destroy() {
            disableSwitchToCamera();
        }

        public boolean isShowRemote() {
            return mShowRemote;
        }

        public void setShowRemote(boolean showRemote) {
            mShowRemote = showRemote;
        }

        public void clearShowRemote() {
            mShowRemote = SHOW_REMOTE_DEFAULT;
        }

        public boolean getConnectedToRoom() {
            return mConnectedToRoom;
        }

        public void setConnectedToRoom(boolean connectedToRoom) {
            mConnectedToRoom = connectedToRoom;
        }

        public boolean isStandbyMode() {
            return mStandbyMode;
        }

        public void setStandbyMode(boolean standbyMode) {
            mStandbyMode = standbyMode;
        }
    }

    /**
     * The instance is created when this class is first initialized, which happens on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static final CallSessionManager INSTANCE = new CallSessionManager(CysavikApp.getInstance());
    }
}
