/*
 * Shows a free-text feedback screen whose Send button stays disabled until the trimmed text is
 * non-empty. On Send it checks the network and passes the trimmed text to the hosting
 * CallFeedbackActivity, then logs an analytics event. The keyboard is focused and shown on each
 * resume and hidden when the view is destroyed. The host must be both a BaseAppCompatActivity and
 * a CallFeedbackActivity, or the casts throw ClassCastException.
 */
package com.cysavik.ui.fragment.callfeedback;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.CallFeedbackActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

public class CallFeedbackComposeFragment extends Fragment {

    private TextView              titleView;
    private TextView              sendView;
    private HelveticaEditText     editText;
    private CustomImageView       backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails with ClassCastException if the host is not a BaseAppCompatActivity.
        final BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        // Locks this screen to portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final View root = inflater.inflate(R.layout.fragment_call_feedback_compose, container, false);

        titleView = (TextView) root.findViewById(R.id.title);
        titleView.setText(getString(R.string.call_feedback_compose_title));

        sendView = (TextView) root.findViewById(R.id.send);
        sendView.setOnClickListener(this::sendFeedback);
        // Send starts disabled because the edit field starts empty.
        AppUtils.setEnabledWithAlpha(sendView, false);

        backButton = (CustomImageView) root.findViewById(R.id.back);
        backButton.setOnClickListener(v -> goBack(activity, v));

        editText = (HelveticaEditText) root.findViewById(R.id.edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input keeps Send disabled: "   " trims to length 0.
                AppUtils.setEnabledWithAlpha(sendView, s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //LOG
        GoogleAnalyticsTracker.sendEvent("Call", "Other screen showed");

        return root;
    }

    /**
     * If no network is available, nothing is sent and no analytics event is logged; the text stays
     * in the field so the user can try again.
     */
    private void sendFeedback(View v) {
        if (!AppUtils.isNetworkAvailableNow()) {
            MessageHelper.showNetworkError();
        }else {
            ((CallFeedbackActivity) getActivity()).sendFeedback(editText.getText().toString().trim());
            //LOG
            GoogleAnalyticsTracker.sendEvent("Call", "Other screen send pressed");
        }
    }

    private static void goBack(BaseAppCompatActivity activity, View v) {
        activity.popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isRegistered check means unregister is only called when this fragment is actually
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Hides the keyboard as the view is torn down so it does not stay open over the previous
        // screen.
        AppUtils.hideKeyboard(getActivity(), editText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the background, so the field regains focus
        // each time.
        AppUtils.focusAndShowKeyboard(getActivity(), editText);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
