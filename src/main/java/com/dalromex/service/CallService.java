/*
 * Runs an active call as a foreground service and relays call-session events to the rest of the
 * app. On creation it starts a background HandlerThread, becomes the CallSessionManager's
 * connection callback and posts an ongoing notification whose buttons broadcast RESTORE, ANSWER,
 * REJECT or HANGUP. Most session callbacks are posted onto that thread, where they update call
 * data, start or stop sounds through CallSoundPlayer intents and post events on the default
 * EventBus. Static helpers let other code start or stop the service, switch standby mode and
 * trigger call sounds. Teardown unregisters the receivers, leaves the foreground and quits the
 * work thread.
 */
package com.dalromex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.service.CallSoundPlayer;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.dalromex.CallSessionManager;
import com.dalromex.consts.Consts;
import com.dalromex.core.MediaStreamManager;
import com.dalromex.core.RTCSessionConnectionCallbacks;
import com.dalromex.core.util.RTCException;
import com.dalromex.ui.activity.CallActivity;

import dagger.android.AndroidInjection;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;
import javax.inject.Named;

import org.webrtc.StatsReport;

@SuppressWarnings("deprecation")
public class CallService extends Service implements RTCSessionConnectionCallbacks, CallServiceConnection {
    private static final String TAG = CallService.class.getName();

    public static final int SMALL_BEEP_DELAY = 1000;
    public static final int BEEP_DELAY = 2000;

    /**
     * Id of the foreground notification; onTaskRemoved cancels it as well.
     */
    public static final int NOTIFICATION_ID = 12345;
    /**
     * Id of the secondary notification posted by showWatchNotification below Android N.
     */
    public static final int WATCH_NOTIFICATION_ID = 0;
    /**
     * Put into the restore, answer and hang-up intents; the RESTORE handler resumes an outgoing
     * call when it sees this value.
     */
    public static final int CALL = 314;

    /**
     * Injected in onCreate before any use; registered for the four call actions in
     * registerCallsReceiver and unregistered in stopForegroundMode.
     */
    @Inject
    @Named("CallsReceiver")
    BroadcastReceiver                   callsReceiver;
    @Inject
    @Named("MediaButtonBroadcastReceiver")
    BroadcastReceiver                   mediaButtonBroadcastReceiver;
    /**
     * Bound to the background HandlerThread, so posted callbacks and start messages run one at a
     * time in the order they arrive.
     */
    private CallHandler                 mCallHandler;
    private CallBinder                  mCallBinder = new CallBinder();
    private Notification                notification;
    /**
     * Null until startForegroundMode gets past its opponent check.
     */
    private NotificationManagerCompat   notificationManager;
    /**
     * Volatile so a write by startBusy or stopBusy on one thread is seen by endCall on another.
     */
    private static volatile boolean     mBusy;

    /**
     * Forwards the change to the session only when showStandbyMode actually changed local state,
     * so repeating the same value sends nothing.
     */
    public static void startStandbyMode(boolean standby) {
        if (showStandbyMode(standby, false)) {
            CallSessionManager.getInstance().sendStandbyMode(standby);
        }
    }

    /**
     * Applies a standby change locally and returns whether anything changed. Example: call data
     * not in standby and standby true sets the flag, disables audio on the stream manager, posts
     * 22227 and returns true. A second identical call finds the flag already set and returns
     * false, as does a call with no call data. With unsetFromService true it also plays the
     * reconnecting sound on entering standby and stops all call sounds on leaving it.
     */
    public static boolean showStandbyMode(boolean standby, boolean unsetFromService) {
        CallSessionManager.CallData callData = CallSessionManager.getInstance().getCallData();
        if (callData != null && callData.isStandbyMode() != standby) {
            callData.setStandbyMode(standby);
            MediaStreamManager mediaStreamManager = CallSessionManager.getInstance().getMediaStreamManager();
            // A missing stream manager only skips the audio toggle; the flag and event still
            // change.
            if (mediaStreamManager != null)
                mediaStreamManager.setAudioEnabled(!standby);

            if (standby) {
                if (unsetFromService)
                    startReconnectingSound();
                sendEventBusMessages(22227);
            } else {
                if (unsetFromService)
                    stopAllCallSound();
                sendEventBusMessages(22228);
            }

            return true;
        } else {
            return false;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mCallBinder;
    }

    @Override
    public void onCreate() {
        // Injection comes first so both receivers are set before handleStartCall registers them.
        AndroidInjection.inject(this);
        super.onCreate();
        HandlerThread workThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        workThread.start();
        Looper thLooper = workThread.getLooper();
        // The handler must exist before the service becomes the session callback target, because
        // the callbacks post to it.
        mCallHandler = new CallHandler(thLooper);
        CallSessionManager.getInstance().setSessionConnectionCallbacks(this);
        // Enters the foreground straight away using the session's current direction, without
        // waiting for an onStartCommand message.
        handleStartCall(CallSessionManager.getInstance().isIncomingCall());
    }

    /**
     * Reads the variant set by startCall, stopCall or startCallService; 1006 is the fallback when
     * the extra is absent.
     */
    private int getStartType(Intent intent) {
        if (intent.hasExtra("start_service_variant")) {
            return intent.getIntExtra("start_service_variant", 1006);
        } else {
            return 1006;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system restart the service with a null intent, so a null intent,
        // or one without extras, queues nothing.
        if (intent != null && intent.getExtras() != null){
            Message msg = mCallHandler.obtainMessage();
            msg.what = getStartType(intent);
            msg.obj = intent;
            // The message is handled on the work thread, not on the main thread that runs
            // onStartCommand.
            mCallHandler.sendMessage(msg);
        }

        return START_STICKY;
    }

    /**
     * Starts the service with variant 1011 and the call parameters as an extra. From Android O on,
     * startForegroundService requires startForeground to follow soon, which onCreate does through
     * handleStartCall.
     */
    public static void startCall(CallSessionManager.CallParams params){
        Intent startIntent = new Intent(CysavikApp.getInstance().getApplicationContext(),  CallService.class);
        startIntent.putExtra("start_service_variant", 1011);
        startIntent.putExtra("oiklsa;dovhw34t2c", params);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CysavikApp.getInstance().getApplicationContext().startForegroundService(startIntent);
        } else {
            CysavikApp.getInstance().getApplicationContext().startService(startIntent);
        }
    }

    /**
     * stopService destroys the service without going through onStartCommand, so the 1012 extra is
     * not read here; cleanup runs in onDestroy.
     */
    public static void stopCall(){
        Intent startIntent = new Intent(CysavikApp.getInstance().getApplicationContext(),  CallService.class);
        startIntent.putExtra("start_service_variant", 1012);
        CysavikApp.getInstance().getApplicationContext().stopService(startIntent);
    }

    public void handleStartCall(boolean incomingCall){
        new StringBuilder("handleStartCall ").append(Thread.currentThread().getName());
        // Any exception from building the notification or entering the foreground is reported as
        // non-fatal instead of crashing onCreate.
        try{
            startForegroundMode(incomingCall);
        }catch (IllegalStateException e){
             CysavikApp.reportNonFatal(e);
        }catch (Exception e){
             CysavikApp.reportNonFatal(e);
        }
    }

    /*
    RTCSessionConnectionCallbacks implementation
     */
    @Override
    public void onConnectedToRoom(final CallSessionManager.CallParams params) {
        mCallHandler.post(() -> {
            try {
                new StringBuilder("Session_callbacks onConnectedToRoom type ").append(params.getCallDirectionType())
                        .append(" ").append(Thread.currentThread().getName());
                // Only incoming calls open CallActivity here; for both directions the call data is
                // then marked connected and 20222113 is posted.
                if (params.isIncomingCall()) {
                    CallActivity.start(CysavikApp.getInstance().getApplicationContext(), params.getConferenceType(), params.getOpponentsList(), Consts.CallDirectionType.INCOMING,
                            params.getChatId(), false, true, true);
                }
                CallSessionManager.getInstance().getCallData().setConnectedToRoom(true);
                sendEventBusMessages(20222113, null, null);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void onUserOnline(CallSessionManager.CallParams params, Long userId) {
        mCallHandler.post(() -> {
            new StringBuilder("Session_callbacks onUserOnline ").append(userId);
            // startOutBeep sounds only for an existing outgoing session, so an incoming call hears
            // nothing here.
            startOutBeep();
            sendEventBusMessages(20222112, userId, null);
        });
    }

    @Override
    public void onCallAccepted(CallSessionManager.CallParams params, Long userId) {
        mCallHandler.post(() -> {
            new StringBuilder("Session_callbacks onCallAccepted ").append(userId);
            sendEventBusMessages(20222111, userId, null);
        });
    }

    @Override
    public void onConnectedToUser(final CallSessionManager.CallParams params, Long userId) {
        mCallHandler.post(() -> {
            new StringBuilder("Session_callbacks onConnectedToUser ").append(userId).append(" ")
                    .append(params.getConferenceType());

            // Only video calls are logged as a successful screen view.
            if (params.getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_VIDEO) {
                GoogleAnalyticsTracker.sendScreenView("Video call successful");
            }

            stopAllCallSound();
            // Once media flows, ringing and beeps stop and the foreground notification is rebuilt
            // on the app's main handler. Audio is then switched to call mode before 22221 is
            // posted.
            CysavikApp.getInstance().mainHandler.post(() -> startForegroundMode(params.isIncomingCall()));
            CallSessionManager.getInstance().getAppRTCAudioManager().setCallMode();
            sendEventBusMessages(22221, userId, null);
        });
    }

    @Override
    public void onDisconnectedFromUser(CallSessionManager.CallParams params, Long userId) {
        mCallHandler.post(() -> {
            new StringBuilder("Session_callbacks onDisconnectedFromUser ").append(userId);
            // The reconnecting sound lasts until a later stopAllCallSound, such as the one in
            // onConnectedToUser.
            startReconnectingSound();
            sendEventBusMessages(22223, userId, null);
        });
    }

    /**
     * Closes the current session and reports the close reason; reasons 6, 7 and 9
     * are posted as API results, the others as conversation events.
     */
    @Override
    public void onSessionClosed(final CallSessionManager.CallParams params, Long userId, final int reason) {
        mCallHandler.post(() -> {
            new StringBuilder("Session_callbacks onSessionClosed ").append(userId).append(" reason ").append(reason);
            Consts.ConferenceStatus status = Consts.ConferenceStatus.getFromReason(reason);

            // For reason 3 the callee closes with an extra false argument; the caller and every
            // other reason use the one-argument form. The status is derived from the reason before
            // either call.
            if(reason == 3 && !params.amICaller()) {
                CallSessionManager.getInstance().closeCurrentSession(false, status);
            } else {
                CallSessionManager.getInstance().closeCurrentSession(status);
            }
            // Sounds stop after the session is closed and before any listener is notified.
            stopStartAndDuringCallSound();

            ApiResult apiResult;
            switch (reason) {
                case 1:
                    sendEventBusMessages(11118, userId, null);
                    break;
                case 2:
                    sendEventBusMessages(11113, userId, null);
                    break;
                case 3:
                    // Reason 3 reports a side-dependent code: 11112 for the caller, 11122 for the
                    // callee.
                    sendEventBusMessages( params.amICaller() ? 11112 : 11122, userId, null);
                    break;
                case 4:
                    sendEventBusMessages(11120, userId, null);
                    break;
                case 5:
                    sendEventBusMessages(11111, userId, null);
                    break;
                case 6:
                    apiResult = new ApiResult();
                    apiResult.resultType = ApiResultType.BLACKLIST;
                    EventBus.getDefault().post(new Event.ApiResultEvent(apiResult));
                    break;
                case 7:
                    apiResult = new ApiResult();
                    apiResult.resultType = ApiResultType.NOT_FOLLOWER;
                    EventBus.getDefault().post(new Event.ApiResultEvent(apiResult));
                    break;
                case 8:
                    sendEventBusMessages(11121, userId, null);
                    break;
                case 9:
                    apiResult = new ApiResult();
                    apiResult.resultType = ApiResultType.UPGRADE_REQUIRED;
                    EventBus.getDefault().post(new Event.ApiResultEvent(apiResult));
                    break;
                case 10:
                    sendEventBusMessages(111100, userId, null);
                    break;
                // Any reason outside 1 to 10, including 0 or negatives, falls back to 22222.
                default:
                    sendEventBusMessages(22222, userId, null);
                    break;
            }
        });
    }


    @Override
    public void onMessage(final String message, final Long id) {
        mCallHandler.post(() -> {
            // Read once before the switch; the video branches check it for null because there may
            // be no current call. Messages not listed below are ignored.
            CallSessionManager.CallData callData = CallSessionManager.getInstance().getCallData();
            switch (message) {
                case "did_mute_camera":
                    EventBus.getDefault().post(new Event.FlagEvent(false));
                    break;
                case "did_unmute_camera":
                    EventBus.getDefault().post(new Event.FlagEvent(true));
                    break;
                case "video_request":
                    // An incoming video request plays the reconnecting sound, then prepares and
                    // enables local video. It also allows switching to the camera and brings the
                    // call activity back.
                    CallService.startReconnectingSound();
                    CallSessionManager.getInstance().getMediaStreamManager().initLocalVideo();
                    CallSessionManager.getInstance().setLocalVideoEnabled(true);
                    if (callData != null) {
                        callData.enableSwitchToCamera();
                    }
                    CallSessionManager.getInstance().resumeCallActivity(false);
                    break;
                case "video_request_accepted":
                    EventBus.getDefault().post(new Event.EnabledEvent(true));
                    if (callData != null) {
                        callData.clearShowRemote();
                    }
                    break;
                case "video_request_declined":
                    EventBus.getDefault().post(new Event.EnabledEvent(false));
                    if (callData != null) {
                        callData.clearShowRemote();
                    }
                    break;
            }
        });
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] statisticReport) {
        // Posted directly on the caller's thread, unlike the callbacks that go through the work
        // thread.
        EventBus.getDefault().post(new Event.StatsReportEvent(statisticReport));
    }

    @Override
    public void onStandby(CallSessionManager.CallParams params, Long userId, boolean isStandby) {
        // Passes true for unsetFromService, so a standby change reported by the session also
        // starts or stops sounds.
        mCallHandler.post(() -> showStandbyMode(isStandby, true));
    }

    /**
     * Runs on the work thread for variant 1012; it leaves the foreground and stops the service.
     */
    public void handleStopCall(Intent intent) {
        stopForegroundMode();
    }

    /**
     * Handles messages queued by onStartCommand. Only 1012 leads to work; every other what value,
     * including 1011 and the 1006 fallback, does nothing.
     */
    private class CallHandler extends Handler {

        CallHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1011: break;
                case 1012:
                    handleStopCall((Intent)msg.obj);
                    break;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away both notifications are removed, provided a notification was
        // ever built.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager.cancel(WATCH_NOTIFICATION_ID);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers and the foreground are dropped first; the session's callback target is then
        // cleared before the looper quits.
        stopForegroundMode();
        CallSessionManager.getInstance().setSessionConnectionCallbacks(null);
        // quitSafely, available from API 18, still runs messages that are already due; older
        // versions only have quit, which drops all pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mCallHandler.getLooper().quitSafely();
        } else {
            mCallHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    public static void sendEventBusMessages(int what) {
        sendEventBusMessages(what, null, null);
    }

    /**
     * Every conversation event goes out on the default EventBus as a ConversationCallBack holding
     * the code, an optional user id and an optional RTCException.
     */
    public static void sendEventBusMessages(int what, Long userId, RTCException e) {
        Event.ConversationCallBack callBack = new Event.ConversationCallBack(what, userId, e);
        EventBus.getDefault().post(callBack);
    }

    public static void sendCallMessage(CallSessionManager.CallParams params, String message) {
        // Only the caller records anything: an analytics event labelled Audio for audio
        // conferences and Video for any other type.
        if(!params.amICaller()) {
            return;
        }

        GoogleAnalyticsTracker.sendEvent(
                "Call",
                "Outgoing missed call",
                CallSessionManager.getInstance().getConferenceType() == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO
                        ? "Audio"
                        : "Video");
    }

    /**
     * Returned from onBind; clients reach the service only through the CallServiceConnection
     * interface.
     */
    public class CallBinder extends Binder {
        public CallServiceConnection getService() {
            return CallService.this;
        }
    }

    private void startForegroundMode(boolean isIncomingCall) {
        // Receivers are registered before the opponent check, so they are registered even when no
        // notification is posted.
        registerCallsReceiver();
        User opponent = CallSessionManager.getInstance().getOpponent();
        // Without an opponent there is no name to show, so this reports a non-fatal error and
        // returns without calling startForeground.
        if (opponent == null) {
            CysavikApp.reportNonFatal(new NullPointerException());
            return;
        }
        Intent restorePIntent = new Intent();
        restorePIntent.setAction("com.cysavik.RESTORE");
        restorePIntent.setPackage(getPackageName());
        restorePIntent.putExtra("asd1e23dgu7uj", CallService.CALL);
        // All PendingIntents here use request code 0; they stay distinct because their actions
        // differ. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, restorePIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hhPIntent = new Intent();
        // One intent serves the negative button: REJECT for an incoming call, HANGUP for an
        // outgoing one.
        hhPIntent.setAction(isIncomingCall ? "com.cysavik.REJECT" : "com.cysavik.HANGUP");
        hhPIntent.setPackage(getPackageName());
        hhPIntent.putExtra("asd1e23dgu7uj", CallService.CALL);
        PendingIntent hangUPPendingIntent = PendingIntent.getBroadcast(this, 0, hhPIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_other")
                .setContentTitle(isIncomingCall ?
                        getString(R.string.notif_call_in) :
                        getString(R.string.notif_call_out)
                )
                .setContentText(opponent.getFull_name())
                .setSmallIcon(R.drawable.ic_call_notif)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setGroup("Incoming Call")
                .setGroupSummary(true);

        // Stored in the field so that showWatchNotification, called below, and onTaskRemoved can
        // use it.
        notificationManager = NotificationManagerCompat.from(this);

        // Outgoing calls get a single hang-up action; incoming calls get reject and then answer.
        if (!isIncomingCall) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_24dp, getString(R.string.call_action_hang_up), hangUPPendingIntent));
        } else {
            Intent apPIntent = new Intent();
            apPIntent.setAction("com.cysavik.ANSWER");
            apPIntent.putExtra("asd1e23dgu7uj", CallService.CALL);
            apPIntent.setPackage(getPackageName());
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(this, 0, apPIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_24dp, getString(R.string.call_action_reject), hangUPPendingIntent));
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_white_24dp, getString(R.string.call_action_answer), answerPendingIntent));
        }

        // getNotification is the builder call for versions before Jelly Bean; build is used from
        // then on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        // The secondary notification is shown only below Android N (API 24).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            showWatchNotification(opponent, !isIncomingCall);
        }

        // Calling this again with the same id, as onConnectedToUser does, replaces the foreground
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void registerCallsReceiver() {
        IntentFilter callBroadcastFilter = new IntentFilter();
        callBroadcastFilter.addAction("com.cysavik.RESTORE");
        callBroadcastFilter.addAction("com.cysavik.ANSWER");
        callBroadcastFilter.addAction("com.cysavik.REJECT");
        callBroadcastFilter.addAction("com.cysavik.HANGUP");

        IntentFilter mediaButtonBroadcastFilter = new IntentFilter();
        mediaButtonBroadcastFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

        // From Android 13 the call receiver is registered as not exported, so other apps cannot
        // send to it; the media button receiver uses the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callsReceiver, callBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callsReceiver, callBroadcastFilter);
        }
        registerReceiver(mediaButtonBroadcastReceiver, mediaButtonBroadcastFilter);
    }

    @Deprecated
    private void showWatchNotification(User opponent, boolean isOutgoingCall) {
        Intent hhPIntent = new Intent();
        hhPIntent.setAction(isOutgoingCall ? "com.cysavik.HANGUP" : "com.cysavik.REJECT");
        hhPIntent.setPackage(getPackageName());
        hhPIntent.putExtra("asd1e23dgu7uj", CallService.CALL);
        hhPIntent.putExtra("safaagaqeqeqet", true);

        PendingIntent hangUPPendingIntent = PendingIntent.getBroadcast(this, 0, hhPIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(CallSessionManager.getInstance().isIncomingCall() ?
                        getString(R.string.notif_call_in) :
                        getString(R.string.notif_call_out)
                )
                .setContentText(opponent.getFull_name())
                .setSmallIcon(R.drawable.ic_call_notif)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setGroup("Incoming Call");

        if (isOutgoingCall) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_24dp, getString(R.string.call_action_hang_up), hangUPPendingIntent));
        } else {
            Intent apPIntent = new Intent();
            apPIntent.setAction("com.cysavik.ANSWER");
            apPIntent.putExtra("asd1e23dgu7uj", CallService.CALL);
            apPIntent.putExtra("safaagaqeqeqet", true);
            apPIntent.setPackage(getPackageName());

            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(CysavikApp.getInstance().getApplicationContext(),
                    0, apPIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_24dp, getString(R.string.call_action_reject), hangUPPendingIntent));
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_white_24dp, getString(R.string.call_action_answer), answerPendingIntent));
        }
        notificationManager.notify(WATCH_NOTIFICATION_ID, builder.build());
    }

    private void stopForegroundMode() {
        try {
            // unregisterReceiver throws for a receiver that is not registered, so the catch lets
            // teardown continue. stopForeground(true) then removes the notification before
            // stopSelf.
            unregisterReceiver(callsReceiver);
            unregisterReceiver(mediaButtonBroadcastReceiver);
        } catch (Exception e) {}
        stopForeground(true);
        stopSelf();
    }

    /**
     * Beeps only for an outgoing call in an existing session, switching audio to call mode first.
     */
    public static void startOutBeep() {
        if (CallSessionManager.getInstance().existSession()
            && !CallSessionManager.getInstance().isIncomingCall()) {
            CallSessionManager.getInstance().getAppRTCAudioManager().setCallMode();
            android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
            intent.putExtra("start_type", 10235);
            CysavikApp.getInstance().handleIntent(intent);
        }
    }

    public static void startReconnectingSound() {
        // Every sound helper builds a CallSoundPlayer intent with a start_type code and hands it
        // to CysavikApp.handleIntent; they differ only in the code and in their guards.
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10242);
        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void stopReconnectingSound() {
        // Reconnecting has no stop code of its own, so this stops every call sound.
        stopAllCallSound();
    }

    public static void startBusy() {
        // The flag is set before the busy sound starts; while it stays set, endCall plays nothing.
        mBusy = true;
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10239);
        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void stopBusy() {
        // Sends the stop code only if startBusy ran since the last stop, then clears the flag.
        if (!mBusy) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10240);
        CysavikApp.getInstance().handleIntent(intent);
        mBusy = false;
    }

    public static void endCall() {
        // Skipped while busy or when missed-call alerts are off; otherwise the code depends on
        // whether speaker mode is on.
        if (mBusy) {
            return;
        }

        if (!ChatNotificationHelper.isMissedCallAlertEnabled()) {
            return;
        }
        android.content.Intent intent;
        if (CallSessionManager.getInstance().getAppRTCAudioManager().isSpeakerMode()) {
            intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
            intent.putExtra("start_type", 10248);
        } else {
            intent= new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
            intent.putExtra("start_type", 10241);
        }

        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void stopOutBeep() {
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10244);
        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void stopAllCallSound() {
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10237);
        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void stopStartAndDuringCallSound() {
        android.content.Intent startIntent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        startIntent.putExtra("start_type", 10246);
        CysavikApp.getInstance().handleIntent(startIntent);
    }

    public static void startRing() {
        // Ringing obeys the same missed-call alert setting as endCall.
        if (!ChatNotificationHelper.isMissedCallAlertEnabled()) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10236);
        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void stopRing() {
        android.content.Intent intent = new android.content.Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
        intent.putExtra("start_type", 10245);
        CysavikApp.getInstance().handleIntent(intent);
    }

    public static void startCallService(Context context, int serviceVariant) {
        // With a session running, only variants 1011 and 1012 get through. Example: existSession
        // true and variant 1006 returns at once; with no session any variant starts the service.
        if (CallSessionManager.getInstance().existSession()
                && serviceVariant != 1012
                && serviceVariant != 1011) {
            return;
        }

        Intent startIntent = new Intent(context,  CallService.class);
        startIntent.putExtra("start_service_variant", serviceVariant);

        // The passed context only names the component; the start itself always goes through the
        // application context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CysavikApp.getInstance().getApplicationContext().startForegroundService(startIntent);
        } else {
            CysavikApp.getInstance().getApplicationContext().startService(startIntent);
        }
    }
}
