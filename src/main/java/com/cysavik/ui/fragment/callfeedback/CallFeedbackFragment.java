/*
 * Shows a checklist of audio or video call problems, chosen by the feedbackType argument (0 for
 * audio, anything else for video). The selected row indices live in lists owned by the hosting
 * CallFeedbackActivity, and this fragment edits those lists in place when a CounterEvent arrives
 * on the main thread through EventBus. Send is enabled while either the audio list or the video
 * list is non-empty, and pressing it hands off to the activity's logFeedbackAnalytics. The
 * fragment is registered with EventBus from onCreateView until onDestroyView. When the view is
 * built, an analytics event is sent that is labelled from the activity's callType and
 * callDirection.
 */
package com.cysavik.ui.fragment.callfeedback;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.CallFeedbackActivity;
import com.cysavik.ui.adapter.feedback.CallFeedbackAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class CallFeedbackFragment extends Fragment {

    private static final String TAG = "b";

    private RecyclerView          recyclerView;
    private CallFeedbackAdapter   adapter;

    private TextView              titleView;
    private TextView              hintView;
    private TextView              sendView;
    private CustomImageView       backButton;

    private int                   feedbackType;
    private ArrayList<String>     items;
    private ArrayList<Integer>    selectedReasons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final View root = inflater.inflate(R.layout.fragment_video_call_feedback, container, false);
        final Bundle args = getArguments();
        // With no arguments, or with the key absent, feedbackType stays 0 and the audio list is
        // used.
        if (args != null) {
            feedbackType = args.getInt("adfadgadgazv", 0);
        }

        //LOG
        String category_meta = "";
        String action_meta = "";
        // Four pairs are labelled: type 0 or 2 with direction 1 (outgoing) or 0 (incoming). For
        // example, type 2 with direction 0 gives "Incoming Video". Any other pair leaves both
        // strings empty, and the event is still sent with them.
        if (((CallFeedbackActivity) getActivity()).callType == 0 && ((CallFeedbackActivity) getActivity()).callDirection == 1) {
            category_meta = "Outgoing Audio";
            action_meta = "Audio feedback showed";
        }
        if (((CallFeedbackActivity) getActivity()).callType == 0 && ((CallFeedbackActivity) getActivity()).callDirection == 0) {
            category_meta = "Incoming Audio";
            action_meta = "Audio feedback showed";
        }
        if (((CallFeedbackActivity) getActivity()).callType == 2 && ((CallFeedbackActivity) getActivity()).callDirection == 1) {
            category_meta = "Outgoing Video";
            action_meta = "Video feedback showed";
        }
        if (((CallFeedbackActivity) getActivity()).callType == 2 && ((CallFeedbackActivity) getActivity()).callDirection == 0) {
            category_meta = "Incoming Video";
            action_meta = "Video feedback showed";
        }
        GoogleAnalyticsTracker.sendEvent("Call", action_meta, category_meta);
        String[] array;
        if (feedbackType == 0) {
            array = CysavikApp.getInstance().getResources().getStringArray(R.array.call_feedback_audio);
            // This stores a reference to the activity's own list, not a copy, so toggles below
            // change the activity's state directly and survive the view being rebuilt.
            selectedReasons = ((CallFeedbackActivity)getActivity()).audioFeedbackIndices;
        }else {
            array = CysavikApp.getInstance().getResources().getStringArray(R.array.call_feedback_video);
            selectedReasons = ((CallFeedbackActivity)getActivity()).videoFeedbackIndices;
        }

        items = new ArrayList<>(Arrays.asList(array));
        // The adapter is a fragment field, so it is kept when the view is recreated; only its item
        // list is swapped.
        if (adapter == null) {
            adapter = new CallFeedbackAdapter(items, selectedReasons);
        }else {
            adapter.items = items;
        }

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Guarded so that a repeat onCreateView does not register the fragment twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        titleView = (TextView) root.findViewById(R.id.title);
        if (feedbackType == 0) {
            titleView.setText(getString(R.string.call_feedback_toolbar_title_audio));
        }else {
            titleView.setText(getString(R.string.call_feedback_toolbar_title_video));
        }

        hintView = (TextView) root.findViewById(R.id.hint);
        if (feedbackType == 0) {
            hintView.setText(getString(R.string.call_feedback_audio_hint));
        }else {
            hintView.setText(getString(R.string.call_feedback_video_hint));
        }

        sendView = (TextView) root.findViewById(R.id.send);
        sendView.setOnClickListener(this::sendFeedback);
        // Either list counts, not just the one shown: audio reasons picked earlier keep Send
        // enabled on the video screen.
        AppUtils.setEnabledWithAlpha(sendView, ((CallFeedbackActivity)getActivity()).videoFeedbackIndices.size() > 0
                || ((CallFeedbackActivity)getActivity()).audioFeedbackIndices.size() > 0);

        backButton = (CustomImageView) root.findViewById(R.id.back);
        backButton.setOnClickListener(v -> goBack(activity, v));

        return root;
    }

    /**
     * Sends no text of its own; the activity reads the selected indices from its lists.
     */
    private void sendFeedback(View v) {
        ((CallFeedbackActivity)getActivity()).logFeedbackAnalytics();
    }

    private static void goBack(BaseAppCompatActivity activity, View v) {
        activity.popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the view so no events reach a fragment whose sendView is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Event.CounterEvent event) {
        // Toggles the row index carried by event.count. indexOf first turns the value into a
        // position, so the value itself is removed. For example, with [2, 5] and count 5, indexOf
        // returns 1 and the list becomes [2]; with count 3 it becomes [2, 5, 3].
        if (selectedReasons.contains(event.count)) {
            selectedReasons.remove(selectedReasons.indexOf(event.count));
        }else {
            selectedReasons.add(event.count);
        }

        // Re-evaluated after every toggle so Send turns off when the last selection in both lists
        // is cleared.
        AppUtils.setEnabledWithAlpha(sendView, ((CallFeedbackActivity) getActivity()).videoFeedbackIndices.size() > 0
                                    || ((CallFeedbackActivity) getActivity()).audioFeedbackIndices.size() > 0);
    }
}
