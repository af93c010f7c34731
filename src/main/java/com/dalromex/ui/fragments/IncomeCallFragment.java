package com.dalromex.ui.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.service.CallSoundPlayer;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.dalromex.CallSessionManager;
import com.dalromex.CallUtils;
import com.dalromex.consts.Consts;
import com.dalromex.core.AppRTCAudioManager;
import com.dalromex.service.CallService;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.List;

public class IncomeCallFragment extends CallFragment implements Serializable {

    private static final String TAG = "IncomeCallFragment";

    private View view;

    private TextView typeIncCallView;
    private CustomImageView takeBtn;
    private Handler handler;
    private Runnable badStateChecker;
    private Consts.ConferenceType conferenceType;
    private boolean mStartRing;
    private boolean mTake;
    private TextView callerName;
    private CustomImageView rejectBtn;
    private boolean isVideoCall;
    AlertDialog mAlertDialog;
    private AlertDialog mBeforePermissionAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate and wire up only when no view exists yet. The instance is retained, so after a
        // configuration change it keeps its earlier view and widgets.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_income_call, container, false);

            initCallData();

            initUI(view);
            initButtonsListener();
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained across configuration changes; set before super.onCreate so it applies to this
        // creation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Polls once a second while a call session exists. Once no session is left, it posts the
        // callback, stops all call sounds and stops rescheduling itself.
        badStateChecker = new Runnable() {

            @Override
            public void run() {
                if (!CallSessionManager.getInstance().existSession()) {
                    Event.ConversationCallBack callBack = new Event.ConversationCallBack(11119, -1L, null);
                    EventBus.getDefault().post(callBack);
                    CallService.stopAllCallSound();
                } else if (badStateChecker != null) {
                    handler.postDelayed(badStateChecker, 1000);
                }
            }
        };
    }

    @Override
    public void setMainText(String txt){
        typeIncCallView.setText(txt);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Deferred to onStart and cleared afterwards, so each requested action runs at most once.
        if (mStartRing) {
            startCallNotification();
            mStartRing = false;
        }

        if (mTake) {
            onTakeBtnClick();
            mTake = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks at once on each resume instead of waiting a full second.
        handler.removeCallbacks(badStateChecker);
        handler.post(badStateChecker);
    }

    private void initCallData() {
        Bundle args = getArguments();
        // Both flags are read once and removed from the arguments. The retained arguments then
        // cannot trigger a second auto-answer or ring later.
        mTake = args.getBoolean("ifgdfg76df7g687d6fg", false);
        args.remove("ifgdfg76df7g687d6fg");
        mStartRing = args.getBoolean("poajpdfoj", false);
        args.remove("poajpdfoj");

        if(CallSessionManager.getInstance().existSession()) {
            conferenceType = CallSessionManager.getInstance().getConferenceType();
        }
    }

    private String getOtherIncUsersNames(List<Integer> opponents) {
        return "getOtherIncUsersNames";
    }

    private void initUI(View view) {
        isVideoCall = Consts.ConferenceType.CONFERENCE_TYPE_VIDEO.equals(conferenceType);
        typeIncCallView = (TextView) view.findViewById(R.id.call_time);
        takeBtn = (CustomImageView) view.findViewById(R.id.takeBtn);
        if (isVideoCall) {
            typeIncCallView.setText(R.string.video_call);
            takeBtn.setImageResource(R.drawable.ic_answer_video_call_big);
            GoogleAnalyticsTracker.sendScreenView("Video call incoming");
        } else {
            typeIncCallView.setText(R.string.audio_call);
            GoogleAnalyticsTracker.sendScreenView("Audio call incoming");
        }
        callerName = (TextView) view.findViewById(R.id.call_user_name);
        callerName.setText("UserName");
        rejectBtn = (CustomImageView) view.findViewById(R.id.rejectBtn);

        final ToggleButton mute_call = (ToggleButton) view.findViewById(R.id.mute_call);
        if (ChatNotificationHelper.isMissedCallAlertEnabled()) {
            // Checked means muted. It starts checked only when no ring was requested and nothing
            // is ringing now.
            mute_call.setChecked(!mStartRing && !CallSoundPlayer.isRinging());
            mute_call.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    stopCallNotification();
                } else {
                    startCallNotification();
                }
            });
        } else {
            AppUtils.setEnabledWithAlpha(mute_call, false);
        }
        View message_call = view.findViewById(R.id.message_call);
        message_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ringing stops while the reply list is open. Cancelling restarts it unless the
                // user muted it.
                CallService.stopRing();
                if (GuardedAlertDialog.canShowDialog(mCallActivity, mAlertDialog)) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.startJustifyTheme);
                builder.setTitle(R.string.call_message_title);
                builder.setItems(R.array.call_message_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Nothing is rejected or opened unless this fragment was actually popped.
                        if (!mCallActivity.popBackStack(IncomeCallFragment.this)) return;
                        reject(false, true);
                        String[] messages = CysavikApp.getInstance().getResources().getStringArray(R.array.call_message_array);
                        String message = messages[which];
                        // the last item opens the chat without a prepared message
                        if (which == messages.length - 1) {
                            message = null;
                        }
                        MainActivity.start(getActivity(), IncomeCallFragment.this.mUser, message);
                        switch (which) {
                            case 0:
                                GoogleAnalyticsTracker.sendEvent("Call", "Cannot talk text reply", "Cannot talk now");
                                break;
                            case 1:
                                GoogleAnalyticsTracker.sendEvent("Call", "Cannot talk text reply", "I am on the road");
                                break;
                            case 2:
                                GoogleAnalyticsTracker.sendEvent("Call", "Cannot talk text reply", "I will call you back");
                                break;
                            // Item 3 and any later index are tracked under the same label.
                            case 3:
                                GoogleAnalyticsTracker.sendEvent("Call", "Cannot talk text reply", "Other");
                                break;
                            default:
                                GoogleAnalyticsTracker.sendEvent("Call", "Cannot talk text reply", "Other");
                                break;
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!mute_call.isChecked()) {
                            startCallNotification();
                        }
                    }
                });
                mAlertDialog = builder.create();
                // Clearing the field on dismiss lets the guard above allow a new dialog next time.
                mAlertDialog.setOnDismissListener(dialogInterface -> mAlertDialog = null);
                mAlertDialog.show();
            }
        });

        super.initViews(view);
    }

    private void initButtonsListener() {
        rejectBtn.setOnClickListener(new View.OnClickListener() {            // reject call
            @Override
            public void onClick(View v) {
                if (reject(true, true)) {
                    GoogleAnalyticsTracker.sendEvent("Call", "Declined", isVideoCall ? "Video" : "Audio");
                }
            }
        });

        takeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTakeBtnClick();
            }
        });
    }

    private void onTakeBtnClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = CallUtils.AUDIO_CALL_PERMISSIONS;
            if (isVideoCall) {
                permissions = CallUtils.VIDEO_CALL_PERMISSIONS;
            }

            // On API 23 and above, answering waits until every required permission is granted. If
            // any is missing, only the explanation dialog is shown.
            if (mCallActivity.checkPermissions(permissions).length != 0) {
                buildPermissionDialog(permissions);
                return;
            }
        }
        take();
        GoogleAnalyticsTracker.sendEvent("Call", "Answered", isVideoCall ? "Video" : "Audio");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void buildPermissionDialog(String[] permissions) {
        // Prevents stacking a second explanation dialog over one that is still visible.
        if (mBeforePermissionAlert != null && mBeforePermissionAlert.isShowing()) {
            return;
        }
        if (mBeforePermissionAlert != null) {
            mBeforePermissionAlert.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mCallActivity);
        builder.setCancelable(true);
        // Declining, either by cancel or by the negative button, closes the whole call activity.
        builder.setOnCancelListener(dialogInterface -> mCallActivity.finish());
        builder.setMessage(R.string.permission_mic_camera_text);
        builder.setPositiveButton(R.string.sharevk_ok, (dialogInterface, i) ->
                mCallActivity.requestPermissions(permissions, 94));
        builder.setNegativeButton(R.string.location_access_no, (dialog, which) -> mCallActivity.finish());
        mBeforePermissionAlert = builder.create();
        mBeforePermissionAlert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden rather than dismissed while paused.
        if (mBeforePermissionAlert != null && mBeforePermissionAlert.isShowing())
            mBeforePermissionAlert.hide();
    }

    public boolean reject(boolean acceptBtn, boolean byMe) {
        // The session is rejected only if the UI change succeeded. With acceptBtn false, the UI
        // step is skipped and always counts as success.
        boolean result = showRejected(acceptBtn, byMe);
        if (result){
            CallSessionManager.getInstance().rejectCall();
        }
        return result;
    }

    public boolean showRejected(boolean acceptBtn, boolean byMe) {
        boolean success = true;
        if (acceptBtn) {
            success = mCallActivity.setEndMainTextForSelfReject(byMe);
        }
        if(success) {
            takeBtn.setClickable(false);
        }
        return success;
    }

    public void startCallNotification() {
        CallService.startRing();
    }

    private void stopCallNotification() {
        CallService.stopRing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(badStateChecker);
        badStateChecker = null;
        if (mBeforePermissionAlert != null) {
            mBeforePermissionAlert.dismiss();
        }
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Keeps the fragment a valid subscriber. greenrobot EventBus refuses to register a class
     * without an onEvent method.
     */
    public void onEventMainThread( Event.ChatTypingEvent chatTypingEvent){
    }

    public void take() {
        if (CallSessionManager.getInstance().existSession()) {
            // Marks the app as in the foreground before the call is accepted.
            AppState.wasInBackground = false;
            AppState.getInstance().onActivityResumed(getActivity());

            CallSessionManager.getInstance().acceptCall();

            CallSessionManager.CallParams callParams = CallSessionManager.getInstance().getCallParams();
            if (callParams != null && callParams.getConferenceType().equals(Consts.ConferenceType.CONFERENCE_TYPE_VIDEO)) {
                // Video calls switch audio to the speakerphone after accepting.
                CallSessionManager.getInstance().getAppRTCAudioManager().
                        setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, true, true);
                GoogleAnalyticsTracker.sendScreenView("Video call successful");
            } else if (callParams != null && callParams.getConferenceType().equals(Consts.ConferenceType.CONFERENCE_TYPE_AUDIO)) {
                GoogleAnalyticsTracker.sendScreenView("Audio call successful");
            }

            // When the activity has already saved its state, the switch to the conversation screen
            // is posted 200 ms later instead of running now.
            if (mCallActivity.isSavedInstanceState()) {
                CysavikApp.getInstance().mainHandler.postDelayed(this::prepareCallUi, 200);
            } else {
                prepareCallUi();
            }
        } else {
            // With no session to accept, this ends the same way as the background checker, with
            // the callback and all call sounds stopped.
            Event.ConversationCallBack callBack = new Event.ConversationCallBack(11122, -1L, null);
            EventBus.getDefault().post(callBack);
            CallService.stopAllCallSound();
        }
    }

    private void prepareCallUi() {
        typeIncCallView.setText(R.string.call_connect);
        mCallActivity.showConversationFragment(true);
        // Both buttons are disabled so the call cannot be answered or rejected a second time.
        takeBtn.setClickable(false);
        rejectBtn.setClickable(false);
    }

    public void setEndTextAndDisableAll(String text){
        // The overlay is shown over the controls so they can no longer be used once the end text
        // is set.
        View overlay = view.findViewById(R.id.overlay);
        overlay.setVisibility(View.VISIBLE);
        typeIncCallView.setText(text);
    }
}
