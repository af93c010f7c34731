/*
 * Shared base for the call screens: it inflates the subclass layout, wires the hang-up, speaker
 * and microphone buttons, runs the call-duration chronometer and listens on the default EventBus
 * for conversation callbacks. Subclasses supply the layout, title, title view, speaker routing and
 * hang-up analytics through the abstract hooks. initViews chains down to CallFragment, so the
 * avatar and name are filled as well. Call state is read from the CallSessionManager singleton
 * rather than kept here; the exceptions are flags taken from the current call data and the
 * fragment arguments in onCreateView. Registration happens in onCreateView and is undone in
 * onDestroy.
 */
package com.dalromex.ui.fragments;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.dalromex.CallSessionManager;
import com.dalromex.LocalAppRTCAudioManager;
import com.dalromex.consts.Consts;
import com.dalromex.core.AppRTCAudioManager;

import de.greenrobot.event.EventBus;

public abstract class BaseConversationFragment extends CallFragment implements View.OnClickListener {
    private static final String TAG = "BaseConversationFragment";
    protected ToggleButton mDynamicToggle;
    protected View mHandUpVideoCall;
    protected Chronometer mCallTime;
    protected boolean videoReq;
    protected Consts.ConferenceType mConferenceType;
    protected boolean showRemote = true;
    protected boolean mNewSessionIncoming;
    protected int startReason;
    private boolean isMessageProcessed;
    private ToggleButton micToggleVideoCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getContentView(), container, false);
        new StringBuilder("Fragment. Thread id: ").append(Thread.currentThread().getId());

        // onCreateView can run more than once for one instance, and EventBus rejects registering
        // the same subscriber twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Hardware volume keys adjust the voice-call stream while this screen is shown.
        mCallActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        CallSessionManager.CallData callData = CallSessionManager.getInstance().getCallData();
        if (callData != null) {
            videoReq = callData.isRequestSwitchToCamera();
            showRemote = callData.isShowRemote();
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            startReason = bundle.getInt("asdfasdfasdfsdfasdf");
            mNewSessionIncoming = bundle.getBoolean("ewwefwefsdafadf");
            // The flag is removed after reading because arguments survive view and fragment
            // re-creation; a later onCreateView then reads the default false.
            bundle.remove("ewwefwefsdafadf");
            new StringBuilder("startReason: ").append(startReason);
        }
        initViews(view);

        // While not calling, the title depends on two checks: connected to the room and not a new
        // incoming session shows the subclass title, and anything else shows the connecting text.
        if (isCallWaiting()) {
            if (CallSessionManager.getInstance().getConnectedToRoom() && !mNewSessionIncoming) {
                new StringBuilder("onCreateView text ").append(getString(getTitle()));
                getTitleView().setText(getTitle());
            } else {
                getTitleView().setText(R.string.call_connect);
            }
        }

        return view;
    }

    /**
     * Passing true also restarts the chronometer from the conversation duration. Passing false
     * leaves the timer running and only disables and deactivates the two toggles.
     */
    public void actionButtonsEnabled(boolean enable) {
        if (enable) {
            setEnabledSwitchType(true);
        }

        AppUtils.setButtonEnabled(micToggleVideoCall, enable);
        AppUtils.setButtonEnabled(mDynamicToggle, enable);

        micToggleVideoCall.setActivated(enable);
        mDynamicToggle.setActivated(enable);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void initViews(View view) {
        mDynamicToggle = (ToggleButton) view.findViewById(R.id.dynamicToggleVideoCall);
        mDynamicToggle.setOnClickListener(this);

        micToggleVideoCall = (ToggleButton) view.findViewById(R.id.micToggleVideoCall);
        micToggleVideoCall.setOnClickListener(this);
        // Checked means muted, so the toggle is the inverse of the session's audio-enabled state;
        // without a session it keeps its layout default.
        if (CallSessionManager.getInstance().existSession())
            micToggleVideoCall.setChecked(!CallSessionManager.getInstance().isAudioEnabled());
        mCallTime = (Chronometer) view.findViewById(R.id.call_time);
        // The timer runs only when a call is in progress; while waiting, the chronometer is
        // stopped.
        setEnabledSwitchType(!isCallWaiting());
        CustomImageView toChat = (CustomImageView) view.findViewById(R.id.to_chat);
        toChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for chat happens only if the activity removed this fragment from its
                // back stack.
                if (mCallActivity.popBackStack(BaseConversationFragment.this)) {
                    MainActivity.start(mCallActivity, mUser);
                    String callAction = mCallActivity.getCallTypeLabel();
                    LocalAppRTCAudioManager appRTCAudioManager = CallSessionManager.getInstance().getAppRTCAudioManager();
                    // In an audio call, a route that is neither speaker mode nor a wired headset
                    // is moved to speaker phone before the chat opens.
                    if (mCallActivity.getCallType() == Consts.ConferenceType.CONFERENCE_TYPE_AUDIO &&
                            !appRTCAudioManager.isSpeakerMode() && appRTCAudioManager.getSelectedAudioDevice() != AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                        appRTCAudioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, true, true);
                    }
                    GoogleAnalyticsTracker.sendEvent("Call", "Message button pressed", callAction);
                }
            }
        });
        mHandUpVideoCall = view.findViewById(R.id.handUpVideoCall);
        mHandUpVideoCall.setOnClickListener(this);
        super.initViews(view);
    }

    protected boolean isCallWaiting() {
        return !CallSessionManager.getInstance().isCalling();
    }

    private void setEnabledSwitchType(boolean enabled) {
        // The base is set back by the conversation duration so the chronometer counts time already
        // spent. With a duration of 65000 ms, the base lies 65 s in the past and the display
        // starts at 01:05.
        setEnabledSwitchType(enabled, SystemClock.elapsedRealtime() - CallSessionManager.getInstance().getConversationDuration());
    }

    private void setEnabledSwitchType(boolean enabled, long time) {
        if (enabled) {
            startTimer(time);
        } else {
            mCallTime.stop();
        }
    }

    private void startTimer(long time) {
        mCallTime.setBase(time);
        mCallTime.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.handUpVideoCall:
                hangUp(getString(R.string.call_interrupted));
                break;
            case R.id.dynamicToggleVideoCall:
                LocalAppRTCAudioManager appRTCAudioManager = CallSessionManager.getInstance().getAppRTCAudioManager();
                handleSwitchAudioChannel(appRTCAudioManager);
                break;
            case R.id.micToggleVideoCall:
                handleMicButton();
                break;
        }
    }

    private void handleMicButton() {
        if (!CallSessionManager.getInstance().existSession()) return;

        String action;
        String callTypeLable = mCallActivity.getCallTypeLabel();
        // The event names the action the user chose: unchecked reports Unmute, checked reports
        // Mute. Audio is enabled only when the toggle is unchecked.
        action = (!micToggleVideoCall.isChecked()) ? "Unmute" : "Mute";
        GoogleAnalyticsTracker.sendEvent("Call", action, callTypeLable);
        CallSessionManager.getInstance().setAudioEnabled(!micToggleVideoCall.isChecked());
    }

    private void hangUp(String message) {
        // Buttons are disabled before the hang-up request, and analytics is sent only when the
        // activity reports that the session was hung up.
        actionButtonsEnabled(false);
        if (mCallActivity.hangUpCurrentSession(message, true)) {
            sendHangUpAnalytics();
        }
    }

    public void callAccepted() {
        // Reapplies the microphone toggle to the newly accepted session, so a mute chosen before
        // acceptance takes effect; this also sends a Mute or Unmute event.
        handleMicButton();
    }

    protected abstract void sendHangUpAnalytics();

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public void onEventMainThread(Event.ConversationCallBack callBack) {
        // Speaker toggle and room connection callbacks; other tasks are ignored
        switch (callBack.callTask) {
            case 22234:
                // Enabling is delegated to the subclass hook, so each screen decides how the
                // toggle becomes usable.
                setEnabledDynamicToggle();
                break;
            case 22235:
                mDynamicToggle.setChecked(true);
                break;
            case 22236:
                mDynamicToggle.setChecked(false);
                break;
            case 20222113:
                handleConnectedToRoom();
                break;
        }
    }


    protected void handleConnectedToRoom() {
        new StringBuilder("handleConnectedToRoom text ").append(getString(getTitle()));
        // Replaces the connecting text with the subclass title once the room connection callback
        // arrives.
        getTitleView().setText(getTitle());
    }

    @StringRes
    protected abstract int getTitle();

    protected abstract int getContentView();

    protected abstract void setEnabledDynamicToggle();

    protected abstract TextView getTitleView();

    protected abstract void handleSwitchAudioChannel(@NonNull LocalAppRTCAudioManager appRTCAudioManager);

    @Override
    public void setMainText(String text) {
        // Chronometer rewrites its text on each tick while running, so it is stopped first or the
        // message would be overwritten.
        mCallTime.stop();
        mCallTime.setText(text);
    }


}
