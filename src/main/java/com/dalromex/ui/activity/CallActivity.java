/*
 * Full-screen call screen that shows either an incoming-call fragment or an audio/video
 * conversation fragment, and closes itself when the call ends. The static start methods pack the
 * call parameters into intent extras, and onCreate reads them back. For an outgoing call with no
 * chat id, onCreate loads the chat before starting the call through CallSessionManager. Call-state
 * codes arrive as EventBus ConversationCallBack events and are routed to handlers that update the
 * fragment's main text or schedule the close. Closing goes through finishActivityWithDelay and
 * finishCallActivity, which share mFinish and mFinishCallActivityWithDelay, so only the first end
 * reason schedules a close and later ones are dropped or force it at once.
 */
package com.dalromex.ui.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.exception.FatalException;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.ResultObserver;
import com.dalromex.CallSessionManager;
import com.dalromex.consts.Consts;
import com.dalromex.core.util.RTCConfig;
import com.dalromex.core.util.RTCException;
import com.dalromex.service.CallService;
import com.dalromex.ui.fragments.AudioConversationFragment;
import com.dalromex.ui.fragments.BaseConversationFragment;
import com.dalromex.ui.fragments.CallFragment;
import com.dalromex.ui.fragments.IncomeCallFragment;
import com.dalromex.ui.fragments.VideoConversationFragment;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallActivity extends BaseLogginedUserActivity {
    /**
     * Built when the class is loaded, from the application instance, so the application object
     * must already exist by then; getStaticComponentName returns this same object.
     */
    public static final ComponentName COMPONENT_NAME = new ComponentName(CysavikApp.getInstance(), CallActivity.class);
    public static final String CONVERSATION_CALL_FRAGMENT = "conversation_call_fragment";
    private final static String TAG = CallActivity.class.getSimpleName();
    /**
     * All end-of-call delays are in milliseconds and set how long the end text stays visible
     * before the screen closes; 3000L is 3 seconds.
     */
    public static final long BUSY_DELAY = 3000L;
    public static final long COMMON_END_CALL_DELAY = 3000L;
    public static final String INCOME_CALL_FRAGMENT = "income_call_fragment";
    public static final long NO_ANSWER_DELAY = 3000l;
    public static final long REJECT_SELF_DELAY = 1000l;
    public static final long REJECT_DELAY = 3000l;
    public static final long RECONNECTION_TIMEOUT_DELAY = 3000l;
    /**
     * Static, so it is shared by every instance: set true in onCreate and false in onDestroy, and
     * read by onNewIntent to tell whether a screen is already live.
     */
    static boolean active = false;
    /**
     * Static because start sets it before any instance exists; onNewIntent reads it, and the most
     * recent start call decides the value.
     */
    private static boolean mForceFinishCallActivity = true;
    private BroadcastReceiver wifiStateReceiver;
    private String hangUpReason;
    private boolean isWifiConnected;
    private Consts.ConferenceType mCallType;
    private Consts.CallDirectionType mCallDirectionType;
    private List<User> mOpponentsList;
    private boolean mTake;
    private Long mChatId;
    private boolean mAppForeground;
    private boolean mFinish;
    private ResultObserver<ChatLoader.ChatLoadResult> mGetChatSubscriber;
    /**
     * Holds -1 until a delayed close is scheduled, then the delay in ms. It is assigned only in
     * finishActivityWithDelay and never reset, so each instance schedules at most one delayed
     * close.
     */
    private long mFinishCallActivityWithDelay = -1;
    private Handler showIncomingCallWindowTaskHandler;
    /**
     * While true, losing connectivity ends the call. onConnectedToUser clears it and
     * onSessionClosed sets it again.
     */
    private boolean closeByWifiStateAllow = true;
    private boolean mStartRing;
    private boolean isInCommingCall;
    /**
     * Set only while this activity is on top; onStop posts it back to the bus two seconds later.
     */
    private Event.CallTypeEvent pendingEvent;
    private Runnable newIntentRunnable;
    private long startUpTime;

    /**
     * Uses the defaults take=false, startRing=false and forceFinishCallActivity=true.
     */
    public static void start(Context context, CallSessionManager.CallParams callParams) {
        start(context, callParams.getConferenceType(), callParams.getOpponentsList(),
                callParams.getCallDirectionType(), callParams.getChatId());
    }

    private static void start(@NonNull Context context,
                              @Nullable Consts.ConferenceType conferenceType,
                              @Nullable List<User> opponentsList,
                              @NonNull Consts.CallDirectionType callDirectionType,
                              Long chatId) {
        start(context, conferenceType, opponentsList, callDirectionType, chatId, false, false, true);
    }

    public static void start(@NonNull Context context,
                              @Nullable Consts.ConferenceType conferenceType,
                              @Nullable List<User> opponentsList,
                              @NonNull Consts.CallDirectionType callDirectionType,
                              Long chatId,
                             boolean take,
                             boolean startRing,
                              boolean forceFinishCallActivity) {
        // A null list is only reported and the start goes on; parseIntentExtras later falls back
        // to the session's opponents.
        if (opponentsList == null) {
            CysavikApp.reportNonFatal(new FatalException("CallActivity start opponents == null"));
        }

        final boolean appForeground = CysavikApp.isAppForeground();

        // True only for an incoming call while the app is in the background. For example, a
        // background INCOMING call gives true, and an OUTGOING call gives false whatever the
        // foreground state.
        AppState.isNeedIgnoreCallActivity = !appForeground && callDirectionType == Consts.CallDirectionType.INCOMING;
        new StringBuilder().append("START appForeground ").append(appForeground)
                .append(" isNeedIgnoreCallActivity ").append(AppState.isNeedIgnoreCallActivity);

        // The keys here must match the ones read in parseIntentExtras. The cast throws
        // ClassCastException if the list implementation is not Serializable.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("ifgdfg76df7g687d6fg", take);
        intent.putExtra("asdfasdfasdfsdfasdf", callDirectionType);
        intent.putExtra("sadfasdfasdfasdf", conferenceType);
        intent.putExtra("ghjghjrtssrasdf", (Serializable) opponentsList);
        intent.putExtra("poajpdfoj", startRing);
        intent.putExtra("asbnliuytresdcvl8543d", chatId);
        intent.putExtra("r34g8r734g8r", appForeground);
        // Needed because context may be the application or a service rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set before startActivity so that an already-running instance sees the new value in
        // onNewIntent.
        mForceFinishCallActivity = forceFinishCallActivity;
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;

        // Lets the call screen appear over the lock screen, wake the display and keep it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        getWindow().getDecorView().
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_call);

        Intent intent = getIntent();
        // With no extras the screen reports the problem and closes without showing a fragment or
        // starting a call.
        if (intent.getExtras() != null) {
            parseIntentExtras(intent.getExtras());
            GoogleAnalyticsTracker.sendEvent("Call", "Call screen shown", getCallTypeLabel());

            // Fragments are added, and a call possibly started, only when the base-class flag
            // mFragmentRestoreFromSavedInstanceState is false.
            if (!mFragmentRestoreFromSavedInstanceState) {
                // An incoming call shows the answer fragment only while no call is in progress. An
                // INCOMING intent that arrives during a call falls to the else branch and shows
                // the conversation fragment without starting a new call.
                if (mCallDirectionType == Consts.CallDirectionType.INCOMING
                        && !CallSessionManager.getInstance().isCalling()) {
                    isInCommingCall = true;
                    // Only the first opponent is shown; an empty list throws
                    // IndexOutOfBoundsException here.
                    addIncomeCallFragment(mOpponentsList.get(0), mCallType, mTake, mStartRing);
                } else {
                    isInCommingCall = false;
                    // A new session is started only for an outgoing call when none is running.
                    if (!CallSessionManager.getInstance().isCalling()
                            && mCallDirectionType == Consts.CallDirectionType.OUTGOING) {
                        final long myUserId = CurrentUser.getCurrentUserId();


                        // Null and 0 both mean the chat is unknown. parseIntentExtras uses
                        // getLong, which gives 0 for a missing extra, so a missing chat id also
                        // takes this path.
                        if (mChatId == null || mChatId == 0) {

                            // On failure a NETWORK_ERROR ApiResult event is posted and no call
                            // starts. On success the chat id is stored before the call is started
                            // with it.
                            mGetChatSubscriber = new ResultObserver<ChatLoader.ChatLoadResult>() {
                                @Override
                                public void onError(Throwable e) {
                                    ApiResult apiResult = new ApiResult();
                                    apiResult.resultType = ApiResultType.NETWORK_ERROR;
                                    EventBus.getDefault().post(new Event.ApiResultEvent(apiResult));
                                }

                                @Override
                                public void onNext(ChatLoader.ChatLoadResult chatLoadResult) {
                                    mChatId = chatLoadResult.chat.getId();
                                    startNewCall(myUserId, mChatId);
                                }
                            };
                            // The subscriber is kept in a field so that onDestroy can dispose it;
                            // otherwise a late result could start a call after the screen is gone.
                            ChatLoader.loadChat(mOpponentsList.get(0).getId(), false, "", false, false)
                                    .subscribe(mGetChatSubscriber);
                        } else {
                            startNewCall(myUserId, mChatId);
                        }
                    }


                    // The conversation fragment is shown at once, even while the chat is still
                    // loading.
                    showConversationFragment(false);
                    if (mCallType == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO) {
                        GoogleAnalyticsTracker.sendScreenView("Audio call outgoing");
                    } else if (mCallType == Consts.ConferenceType.CONFERENCE_TYPE_VIDEO) {
                        GoogleAnalyticsTracker.sendScreenView("Video call outgoing");
                    }
                }
            }
            // Runs for every launch that had extras, including restores and incoming calls; the
            // outgoing check happens inside.
            sendCallStatistics();
        } else {
            CysavikApp.reportNonFatal(new FatalException("CallActivity intent extras null!"));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same state under the same keys used for the launch extras.
        outState.putBoolean("ifgdfg76df7g687d6fg", mTake);
        outState.putSerializable("asdfasdfasdfsdfasdf", mCallDirectionType);
        outState.putSerializable("sadfasdfasdfasdf", mCallType);
        outState.putSerializable("ghjghjrtssrasdf", (Serializable) mOpponentsList);
        outState.putBoolean("poajpdfoj", mStartRing);
        outState.putLong("asbnliuytresdcvl8543d", mChatId);
        outState.putBoolean("r34g8r734g8r", mAppForeground);
        super.onSaveInstanceState(outState);
    }

    @NonNull
    public String getCallTypeLabel() {
        // Any call type other than AUDIO, null included, is labelled Video. For example, OUTGOING
        // with null gives "Outgoing Video".
        return mCallDirectionType == Consts.CallDirectionType.INCOMING ?
                (mCallType == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO ? "Incoming Audio" : "Incoming Video") :
                (mCallType == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO ? "Outgoing Audio" : "Outgoing Video")
                ;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        new StringBuilder().append("onNewIntent active = ").
                append(active).append(" mForceFinishCallActivity = ").append(mForceFinishCallActivity);

        // When a screen is live and the last start asked for a forced close, this one closes now.
        // One second later the screen is started again from the session's current parameters, with
        // ringing on.
        if (active && mForceFinishCallActivity) {
            finishCallActivity();
            newIntentRunnable = () -> {
                CallSessionManager.CallParams callParams = CallSessionManager.getInstance().getCallParams();
                // If the session has no parameters by then, nothing is restarted.
                if (callParams != null) {
                    start(getApplicationContext(), callParams.getConferenceType(),
                            callParams.getOpponentsList(), callParams.getCallDirectionType(),
                            callParams.getChatId(), false, true, true);
                }
            };
            CysavikApp.getInstance().mainHandler.postDelayed(newIntentRunnable, 1000L);

        }
        // Runs whether or not the forced close above happened.
        takeCall(intent);
        // A pending camera request from the session switches this screen to video.
        if (isRequestSwitchToCamera()) {
            handleCallSwitchTypeRequest();
        }
    }

    private void takeCall(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A take flag of true only posts an Event.ChatTypingEvent; whatever listens to the bus
            // acts on it.
            boolean take = extras.getBoolean("ifgdfg76df7g687d6fg", false);
            if (take) {
               EventBus.getDefault().post(new Event.ChatTypingEvent());
            }
        }

    }

    private void parseIntentExtras(Bundle extras) {
        mCallType = (Consts.ConferenceType) extras.getSerializable("sadfasdfasdfasdf");
        // Unchecked cast: the element type is not verified here.
        mOpponentsList = (List<User>) extras.getSerializable("ghjghjrtssrasdf");
        if (mOpponentsList == null) {
            CysavikApp.reportNonFatal(new FatalException("parseIntentExtras mOpponentsList null"));
            // Falls back to the opponents held by the running session.
            mOpponentsList = CallSessionManager.getInstance().getCallParams().getOpponentsList();
        }
        mCallDirectionType = (Consts.CallDirectionType) extras.getSerializable("asdfasdfasdfsdfasdf");
        mTake = extras.getBoolean("ifgdfg76df7g687d6fg", false);
        extras.remove("ifgdfg76df7g687d6fg");
        // getLong unboxes to 0 when the key is missing; onCreate treats 0 like null.
        mChatId = extras.getLong("asbnliuytresdcvl8543d");

        // Defaults to true, so a missing value never sends the task to the back in
        // finishCallActivity.
        mAppForeground = extras.getBoolean("r34g8r734g8r", true);

        mStartRing = extras.getBoolean("poajpdfoj", false);
        extras.remove("poajpdfoj");
    }

    /**
     * Going offline while closeByWifiStateAllow is true ends things: with a session, buttons are
     * disabled, sounds stopped and the call hung up; without one, the screen closes. After the
     * call connects, the flag is false, so offline only records isWifiConnected.
     */
    @Override
    void processCurrentConnectionState(boolean isOnline) {
        if (!isOnline) {
            isWifiConnected = false;
            if (closeByWifiStateAllow) {
                if (CallSessionManager.getInstance().existSession()) {
                    disableConversationFragmentButtons();
                    CallService.stopStartAndDuringCallSound();
                    String reason = "wifi_disabled";
                    // The null-reason overload closes at once, unless a delayed close is already
                    // pending.
                    hangUpCurrentSession();
                    this.hangUpReason = reason;
                } else {
                    finishCallActivity();
                }
            }
        } else {
            isWifiConnected = true;
        }
    }

    private void disableConversationFragmentButtons() {
        BaseConversationFragment conversationFragment = getConversationFragment();
        if (conversationFragment != null) {
            conversationFragment.actionButtonsEnabled(false);
        }
    }

    private void initIncomingCallTask() {
        // Bound to the looper of the calling thread, which is the main thread when called from
        // onCreate, so the timeout runs on the UI thread.
        showIncomingCallWindowTaskHandler = new Handler(Looper.myLooper());
        // Runs when the answer time runs out. If the incoming fragment has already been replaced
        // by a conversation fragment, the session is hung up; if it is still shown, the call is
        // rejected and the screen closed.
        showIncomingCallWindowTask = new Runnable() {
            @Override
            public void run() {
                CallService.stopStartAndDuringCallSound();
                IncomeCallFragment incomeCallFragment =
                        (IncomeCallFragment) getSupportFragmentManager().findFragmentByTag(INCOME_CALL_FRAGMENT);
                if (incomeCallFragment == null) {
                    if (getConversationFragment() != null) {
                        disableConversationFragmentButtons();
                        hangUpCurrentSession();
                    }
                } else {
                    CallSessionManager.getInstance().rejectCall();
                    finishCallActivity();
                }

            }
        };
    }

    public void hangUpCurrentSession() {
        hangUpCurrentSession(null, false);
    }

    /**
     * Sends the hang-up only when no close has started, either immediate or delayed, and returns
     * whether it was sent. The close step runs in every case: a null reason closes at once
     * (skipped if a delayed close is pending), and a non-null reason shows that text for 3 s.
     */
    public boolean hangUpCurrentSession(String reason, boolean setByOthers) {
        boolean result = false;
        if (!mFinish && !isFinishWithDelay()) {
            result = true;
        }

        if (result) {
            CallSessionManager.getInstance().hangUp();
        }

        if (reason == null) {
            finishCallActivity(false);
        } else {
            finishActivityWithDelayAndText(reason, setByOthers);
        }
        return result;
    }


    public void onCallRejectByUser() {
        callInterrupted(getString(R.string.call_declined), REJECT_DELAY);
    }

    public void onStandbyMode() {
        setMainText(getString(R.string.call_on_hold));
    }

    public void onReceiveHangUpFromUser() {
        callInterrupted();
    }

    private void onUserIsBusy(Long userId) {
        // Starts the busy tone. mFinishRunnable or onDestroy stops it, and so does a later close
        // request that finds BUSY_DELAY still recorded.
        finishActivityWithDelayAndText(getString(R.string.busy), BUSY_DELAY, false);
        CallService.startBusy();
    }

    public void onConnectionProblem(Long userId) {
        finishActivityWithDelayAndText(getString(R.string.error_network_fail), false);
    }


    public void onUserNotAnswer(Long userId) {
        finishActivityWithDelayAndText(getString(R.string.noAnswer), NO_ANSWER_DELAY, false);
    }

    public void onUserOffline(Long userId) {
        finishActivityWithDelayAndText(getString(R.string.no_answer), NO_ANSWER_DELAY, false);
    }

    public void onReconnectionTimeout(Long userId) {
        finishActivityWithDelayAndText(getString(R.string.connection_lost), RECONNECTION_TIMEOUT_DELAY, false);
    }

    /**
     * Passes allowForce=true, so it closes even while a delayed close is pending; only mFinish can
     * stop it.
     */
    public void onCallRejectByUserIncomingCall() {
        finishCallActivity(true);
    }

    private void callInterrupted() {
        callInterrupted(getString(R.string.call_interrupted), COMMON_END_CALL_DELAY);
    }

    private void callInterrupted(String text, long delay) {
        finishActivityWithDelayAndText(text, delay, false);
    }

    private void finishActivityWithDelayAndText(String text, boolean setByOthers) {
        finishActivityWithDelayAndText(text, COMMON_END_CALL_DELAY, setByOthers);
    }

    /**
     * The 1000 ms delay keeps the text on screen briefly. It returns false if another close was
     * already scheduled.
     */
    public boolean setEndMainTextForSelfReject(boolean setByOthers) {
        return finishActivityWithDelayAndText(getString(R.string.call_interrupted), REJECT_SELF_DELAY, setByOthers);
    }

    /**
     * The text is shown only when this call scheduled the close, so the first end reason's text
     * stays on screen.
     */
    private boolean finishActivityWithDelayAndText(String text, long delay, boolean setByOthers) {
        boolean result = finishActivityWithDelay(delay, setByOthers);
        if (result) {
            setMainText(text);
        }
        return result;

    }

    /**
     * Uses the conversation fragment first, then the incoming one; with neither, nothing happens.
     */
    private void setMainText(String text) {
        CallFragment callFragment = getConversationFragment();
        if (callFragment == null) {
            callFragment = getIncomeCallFragment();
        }
        if (callFragment != null) {
            callFragment.setMainText(text);
        }
    }

    public void onSessionStartClose() {
        disableConversationFragmentButtons();
    }


    public void onStartConnectToUser(Long userId) {
    }


    public void onConnectionClosedForUser(Long userId) {
        // Result code 1001 with an empty intent is set just before closing.
        setResult(1001, new Intent());
        finishCallActivity();
    }

    public void onDisconnectedFromUser(Long userId) {
        setMainText(getString(R.string.call_reconnecting));
    }

    /**
     * Reached by two different event codes. It stops a connectivity loss from ending the call,
     * cancels the answer timeout for incoming calls, starts the call timer and turns the buttons
     * back on.
     */
    public void onConnectedToUser() {
        forbidenCloseByWifiState();

        if (isInCommingCall) {
            stopIncomeCallTimer();
        }

        startTimer();

        BaseConversationFragment conversationFragment = getConversationFragment();
        if (conversationFragment != null) {
            conversationFragment.actionButtonsEnabled(true);
        }

    }

    private void forbidenCloseByWifiState() {
        closeByWifiStateAllow = false;
    }

    public void onDisconnectedTimeoutFromUser(Long userId) {
        finishActivityWithDelayAndText(getString(R.string.call_interrupted), false);
    }


    public void onConnectionFailedWithUser(Long userId) {
        finishActivityWithDelayAndText(getString(R.string.call_interrupted), false);
    }

    public void onError(RTCException exception) {
    }

    /**
     * Restores close-on-offline and stops both timers. If the incoming fragment is still shown, a
     * 3 s close is scheduled with empty main text, and the fragment shows its own text and
     * disables itself. Otherwise the screen closes at once, subject to any pending delay.
     */
    public void onSessionClosed() {
        new StringBuilder().append("CallSessionManager onSessionClosed isInCommingCall - ").append(isInCommingCall);
        if (isInCommingCall) {
            stopIncomeCallTimer();
        }

        stopTimer();

        closeByWifiStateAllow = true;

        Fragment currentIncomeCallFragment =
                getSupportFragmentManager().findFragmentByTag(INCOME_CALL_FRAGMENT);

        if (currentIncomeCallFragment != null) {
            finishActivityWithDelayAndText("", false);
            ((IncomeCallFragment) currentIncomeCallFragment).setEndTextAndDisableAll(getString(R.string.call_interrupted));
        } else {
            finishCallActivity();
        }
    }

    /**
     * Replaces the current fragment with a video one under the shared conversation tag, with the
     * decline flag set to false.
     */
    public void showVideoFragment() {
        new StringBuilder().append("showVideoFragment = ").append(mAppForeground);
        mCallType = Consts.ConferenceType.CONFERENCE_TYPE_VIDEO;
        BaseConversationFragment conversationFragment =
                new VideoConversationFragment();
        Bundle bundle = new Bundle();
        // The direction is passed as its ordinal, so the fragment maps it back by position;
        // reordering the enum constants would change the meaning.
        bundle.putInt("asdfasdfasdfsdfasdf", mCallDirectionType.ordinal());
        bundle.putBoolean("ewwefwefsdafadf", false);
        bundle.putParcelable("dfasgdfgsdfgdfg", mOpponentsList.get(0));
        conversationFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, conversationFragment, CONVERSATION_CALL_FRAGMENT)
                .commit();

    }

    private void finishCallActivity() {
        finishCallActivity(false);
    }

    /**
     * allowForce skips the pending-delay check but not mFinish. A screen opened while the app was
     * in the background moves its task to the back before finishing.
     */
    public void finishCallActivity(boolean allowForce) {
        if ((allowForce || !isFinishWithDelay()) && !mFinish) {

            new StringBuilder().append("appForeground = ").append(mAppForeground).append(" life = ")
                    .append(CysavikApp.isAppForeground());
            if (!mAppForeground) {
                moveTaskToBack(true);
            }
            finish();
        }
    }

    /**
     * The first caller records the delay and posts mFinishRunnable. A later caller stops the busy
     * tone if the recorded delay equals BUSY_DELAY; since NO_ANSWER, REJECT, RECONNECTION and
     * COMMON are all 3000 too, any of those also matches. With setByOthers, the pending close is
     * cancelled and run now.
     */
    private boolean finishActivityWithDelay(long delay, boolean setByOthers) {
        boolean result = false;
        if (!isFinishWithDelay() && !mFinish) {
            result = true;
            mFinishCallActivityWithDelay = delay;
            CysavikApp.getInstance().mainHandler.postDelayed(mFinishRunnable, delay);
        } else {
            if (mFinishCallActivityWithDelay == BUSY_DELAY) {
                CallService.stopBusy();
            }
            if (setByOthers) {
                CysavikApp.getInstance().mainHandler.removeCallbacks(mFinishRunnable);
                mFinishRunnable.run();
            }
        }
        return result;
    }

    private boolean isFinishWithDelay() {
        return mFinishCallActivityWithDelay > 0;
    }

    @Override
    public void finish() {
        // mFinish makes finishing idempotent and is the flag every close path checks.
        if (!mFinish) {
            mFinish = true;
            super.finish();
        }
    }

    /**
     * Runs on the main handler after the delay. It stops the busy tone and then forces the close
     * past the pending-delay check.
     */
    private Runnable mFinishRunnable = () -> {
        CallService.stopBusy();
        finishCallActivity(true);
    };

    private Runnable showIncomingCallWindowTask;

    private void startIncomeCallTimer() {
        // The answer interval is in seconds and is added to uptime in ms. For example, a value of
        // 30 gives now + 30000.
        long time = SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(RTCConfig.getAnswerTimeInterval());
        showIncomingCallWindowTaskHandler.postAtTime(showIncomingCallWindowTask,
                time);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopIncomeCallTimer() {
        // The handler is null when no incoming fragment was ever added.
        if (showIncomingCallWindowTaskHandler != null) {
            showIncomingCallWindowTaskHandler.removeCallbacks(showIncomingCallWindowTask);
        }
    }

    private void addIncomeCallFragment(User opponent, Consts.ConferenceType
            conferenceType, boolean take, boolean startRing) {
        // Must come first: startIncomeCallTimer posts the handler and runnable this creates, and
        // both are null before it.
        initIncomingCallTask();

        startIncomeCallTimer();
        Fragment incomeCallFragment = new IncomeCallFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ifgdfg76df7g687d6fg", take);
        bundle.putBoolean("poajpdfoj", startRing);
        bundle.putParcelable("dfasgdfgsdfgdfg", opponent);
        incomeCallFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, incomeCallFragment, INCOME_CALL_FRAGMENT)
                .commit();
    }

    public void showConversationFragment(boolean decline) {
        // Skipped while the base class reports saved state, since FragmentTransaction.commit()
        // throws IllegalStateException after state is saved.
        if (isSavedInstanceState()) {
            return;
        }
        CallFragment conversationFragment;
        String currentFragmentTag;

        new StringBuilder().append("mCallType ").append(mCallType);

        // Video is chosen when the call type is video or the session has a pending camera request.
        // Both branches use the same tag, so getConversationFragment finds either one.
        boolean isVideoCall = Consts.ConferenceType.CONFERENCE_TYPE_VIDEO.equals(mCallType)
                || isRequestSwitchToCamera();
        if (isVideoCall) {
            conversationFragment = new VideoConversationFragment();
            currentFragmentTag = CONVERSATION_CALL_FRAGMENT;
        } else {
            conversationFragment = new AudioConversationFragment();
            currentFragmentTag = CONVERSATION_CALL_FRAGMENT;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("asdfasdfasdfsdfasdf", mCallDirectionType.ordinal());
        bundle.putBoolean("ewwefwefsdafadf", decline);
        bundle.putParcelable("dfasgdfgsdfgdfg", mOpponentsList.get(0));
        conversationFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, conversationFragment, currentFragmentTag)
                .commit();


    }

    private boolean isRequestSwitchToCamera() {
        CallSessionManager.CallData callData = CallSessionManager.getInstance().getCallData();
        return callData != null && callData.isRequestSwitchToCamera();
    }

    private void startNewCall(long myUserId, Long chatId) {
        // The start time is the wall-clock time in ms.
        CallSessionManager.CallParams callParams = new CallSessionManager.CallParams(chatId, myUserId,
                mCallDirectionType, mCallType, mOpponentsList, System.currentTimeMillis());

        CallSessionManager.getInstance().startCall(callParams);
    }

    @Override
    public void onEventMainThread(Event.CallTypeEvent callTypeEvent) {
        ComponentName componentName = getComponentName();
        final String simpleName = getClass().getSimpleName();

        // Stores the event only while this screen is on top; nothing is done with it until onStop.
        if (AppUtils.isTopActivity(componentName, this)) {
            pendingEvent = callTypeEvent;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending delayed close, stops the busy tone and disposes the chat load, so a
        // late onNext cannot start a call after the screen is gone.
        CysavikApp.getInstance().mainHandler.removeCallbacks(mFinishRunnable);
        CallService.stopBusy();
        if (mGetChatSubscriber != null && !mGetChatSubscriber.isDisposed()) {
            mGetChatSubscriber.dispose();
        }
        active = false;
    }

    @Override
    public void onAttachedToWindow() {
        // setFlags(flags, mask) sets the three listed flags and clears DISMISS_KEYGUARD, which is
        // in the mask but not in the flags.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (pendingEvent != null) {
            // The field is checked again when the task runs, so a null set in the meantime cancels
            // the re-post.
            CysavikApp.getInstance().mainHandler.postDelayed(() -> {
                if (pendingEvent != null) {
                    EventBus.getDefault().post(pendingEvent);
                    pendingEvent = null;
                }
            }, 2000);

        }
    }

    @Override
    public void handleFinishCallActivity() {
        super.handleFinishCallActivity();
        // Goes through the non-forced path, so a pending delayed close still wins.
        finishCallActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void handleCallSwitchTypeRequest() {
        // Called from onNewIntent when the session requested the camera.
        mCallType = Consts.ConferenceType.CONFERENCE_TYPE_VIDEO;
        showVideoFragment();
        GoogleAnalyticsTracker.sendEvent("Call", "Switch video", "On");
    }

    public void declineVideoSwitch() {
        // mCallType changes in every case, but the session's parameters and the fragment change
        // only when session parameters exist.
        mCallType = Consts.ConferenceType.CONFERENCE_TYPE_AUDIO;
        CallSessionManager.CallParams callParams = CallSessionManager.getInstance().getCallParams();
        if (callParams != null) {
            callParams.setConferenceType(Consts.ConferenceType.CONFERENCE_TYPE_AUDIO);
            showConversationFragment(false);
        }
        GoogleAnalyticsTracker.sendEvent("Call", "Switch video", "Off");
        GoogleAnalyticsTracker.sendScreenView("Audio call successful");
    }

    public void onEventMainThread(Event.EnabledEvent event) {
        // When enabled, the current fragment stays and local and remote video are turned on. When
        // disabled, the screen swaps to the audio fragment.
        if (event.enabled) {
            mCallType = Consts.ConferenceType.CONFERENCE_TYPE_VIDEO;
            CallSessionManager.getInstance().getMediaStreamManager().setLocalVideoEnabled(true);
            CallSessionManager.getInstance().getMediaStreamManager().setRemoteVideoEnabled(true);
            BaseConversationFragment conversationFragment = getConversationFragment();
            if (conversationFragment != null) {
                conversationFragment.actionButtonsEnabled(true);
            }
            GoogleAnalyticsTracker.sendScreenView("Video call successful");
        } else {
            mCallType = Consts.ConferenceType.CONFERENCE_TYPE_AUDIO;
            showConversationFragment(false);
            GoogleAnalyticsTracker.sendScreenView("Audio call successful");
        }


    }

    public void onEventMainThread(Event.ConversationCallBack conversationCallBack) {

        int callTask = conversationCallBack.callTask;
        Long userId = conversationCallBack.userId;

        // Routes each session code to its handler; unknown codes are ignored. Two codes both lead
        // to onConnectedToUser.
        switch (callTask) {
            case 111100:
                onUserOffline(userId);
                break;
            case 11111:
                onUserNotAnswer(userId);
                break;
            case 11112:
                onCallRejectByUser();
                break;
            case 11113:
                onReceiveHangUpFromUser();
                break;
            case 11114:
                onSessionClosed();
                break;
            case 11115:
                onSessionStartClose();
                break;
            case 11118:
                onUserIsBusy(userId);
                break;
            case 11119: {
                IncomeCallFragment incomeCallFragment = getIncomeCallFragment();
                if (incomeCallFragment != null) {
                    incomeCallFragment.showRejected(true, false);
                }
                break;
            }
            case 11120:
                onConnectionProblem(userId);
                break;
            case 11121:
                onReconnectionTimeout(userId);
                break;
            case 11122:
                onCallRejectByUserIncomingCall();
                break;
            case 22220:
                onStartConnectToUser(userId);
                break;
            case 22221:
                onConnectedToUser();
                break;
            case 22222:
                onConnectionClosedForUser(userId);
                break;
            case 22223:
                onDisconnectedFromUser(userId);
                break;
            case 22224:
                onDisconnectedTimeoutFromUser(userId);
                break;
            case 22225:
                onConnectionFailedWithUser(userId);
                break;
            case 22227:
                onStandbyMode();
                break;
            case 22228:
                onConnectedToUser();
                break;
            case 20222111: {
                BaseConversationFragment conversationFragment = getConversationFragment();
                if (conversationFragment != null) {
                    conversationFragment.callAccepted();
                }
                break;
            }
            default:
                break;
        }
    }

    private BaseConversationFragment getConversationFragment() {
        // Both conversation fragment types share this tag, so the cast covers audio and video
        // alike.
        return (BaseConversationFragment) getSupportFragmentManager().
                findFragmentByTag(CONVERSATION_CALL_FRAGMENT);
    }

    private IncomeCallFragment getIncomeCallFragment() {
        return (IncomeCallFragment) getSupportFragmentManager().
                findFragmentByTag(INCOME_CALL_FRAGMENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(101, permissions, grantResults);
        // For request 94, taking the call needs every permission granted. The take runs 500 ms
        // after the session is told; any denial rejects instead, and an empty result array does
        // nothing.
        if (requestCode == 94) {
            if (grantResults.length > 0) {
                int grantedCount = 0;

                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++;
                    }
                }

                IncomeCallFragment incomeCallFragment = getIncomeCallFragment();

                if (grantedCount == grantResults.length) {
                    if (incomeCallFragment != null) {
                        CallSessionManager.getInstance().gotPermissions();
                        CysavikApp.getInstance().mainHandler.postDelayed(() -> incomeCallFragment.take(), 500);
                    }
                } else {
                    if (incomeCallFragment != null) {
                        incomeCallFragment.reject(true, false);
                    }
                }
            }
        }
    }

    public static ComponentName getStaticComponentName() {
        return COMPONENT_NAME;
    }

    public Consts.ConferenceType getCallType() {
        return mCallType;
    }

    public Consts.CallDirectionType getCallDirectionType() {
        return mCallDirectionType;
    }

    /**
     * Runs on a background pool and reads the activity fields from there. Each preference flag
     * defaults to true and is set false on its first report; any type other than AUDIO counts as
     * Video.
     */
    private void sendCallStatistics() {
        // Reports only the first outgoing call of each type
        CysavikApp.getInstance().executeOnCommonPool(() -> {
            if (mCallDirectionType == Consts.CallDirectionType.OUTGOING) {
                if (Consts.ConferenceType.CONFERENCE_TYPE_AUDIO.equals(mCallType)) {
                    if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("s8g976d8ghj75", true)) {
                        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("s8g976d8ghj75", false);
                        GoogleAnalyticsTracker.sendEvent("Call", "User initiated a outgoing call", "Audio");
                    }
                } else {
                    if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("dghj7gd366s7sdfh98s8dfg", true)) {
                        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("dghj7gd366s7sdfh98s8dfg", false);
                        GoogleAnalyticsTracker.sendEvent("Call", "User initiated a outgoing call", "Video");
                    }
                }
            }
        });

    }
}
