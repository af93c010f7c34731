/*
 * Shows the first video-call feedback menu from the call_feedback_video_initial array, with the
 * Send button hidden. Choosing a row arrives as an EventBus CounterEvent on the main thread, and
 * the row index picks the next screen in the hosting CallFeedbackActivity. Indices 0 and 1 open
 * the feedback fragment with 0 and 2, index 2 opens the thanks screen, and any other value does
 * nothing. The fragment receives events only from onCreateView until onDestroyView.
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class VideoCallFeedbackFragment extends Fragment {

    private static final String TAG = "c";

    private RecyclerView          recyclerView;
    private CallFeedbackAdapter   adapter;

    private TextView              titleView;
    private TextView              hintView;
    private TextView              sendView;
    private CustomImageView       backButton;

    private ArrayList<String>     items;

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

        // Guarded so that recreating the view does not register twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        String[] array = CysavikApp.getInstance().getResources().getStringArray(R.array.call_feedback_video_initial);
        items = new ArrayList<>(Arrays.asList(array));
        if (adapter == null) {
            // Built without a selection list, since rows here act as navigation rather than
            // toggles.
            adapter = new CallFeedbackAdapter(items);
        }else {
            // The adapter survives view recreation as a fragment field; only its items are
            // replaced.
            adapter.items = items;
        }

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        titleView = (TextView) root.findViewById(R.id.title);
        titleView.setText(getString(R.string.call_feedback_toolbar_title_video));

        hintView = (TextView) root.findViewById(R.id.hint);
        hintView.setText(getString(R.string.call_feedback_video_initial_hint));

        sendView = (TextView) root.findViewById(R.id.send);
        // Hidden because picking a row moves on at once, so there is nothing to submit.
        sendView.setVisibility(View.GONE);

        backButton = (CustomImageView) root.findViewById(R.id.back);
        backButton.setOnClickListener(v -> goBack(activity, v));

        return root;
    }

    private static void goBack(BaseAppCompatActivity activity, View v) {
        activity.popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the view so a row event cannot reach a detached fragment and navigate.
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
        // event.count is the chosen row's position; a value outside 0 to 2 falls through the
        // switch with no action.
        switch (event.count) {
            case 0:
                //AUDIO
                ((CallFeedbackActivity)getActivity()).showFeedbackFragment(0);
            break;

            case 1:
                //VIDEO
                ((CallFeedbackActivity)getActivity()).showFeedbackFragment(2);
                break;

            case 2:
                //THANKS
                ((CallFeedbackActivity)getActivity()).showThanksFragment();
                break;
        }
    }
}
