/*
 * Lets the user type feedback in the settings activity and send it by email. onCreateView disables
 * the send button and adds two text watchers: one enables the button whenever there is text, and
 * the other sets its alpha to 0.5 or 1. Send rejects empty text, shows a warning above 500
 * characters but still sends, and then pops the fragment. onResume focuses the field and forces
 * the keyboard open after 100 ms.
 */
package com.cysavik.ui.fragment.chat;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.util.AppUtils;

public class FeedbackFragment extends Fragment {

        private CustomImageView backButton;
    private TextView sendButton;
    private HelveticaEditText editText;
    private TextView titleView;
    /**
     * Cast in onCreate, so the host must be a MainSettingsActivity.
     */
    private MainSettingsActivity settingsActivity;
    /**
     * Kept so onDestroyView can remove it; the enabling watcher is added anonymously and never
     * removed.
     */
    private TextWatcher textWatcher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsActivity = (MainSettingsActivity) getActivity();
    }

        @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        settingsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(getString(R.string.feedback));
        sendButton = (TextView) rootView.findViewById(R.id.send);
        sendButton.setOnClickListener(this::onSendClicked);
        // Send starts disabled and is enabled by the first watcher once the field has any text.
        AppUtils.setEnabledWithAlpha(sendButton, false);

        backButton = (CustomImageView) rootView.findViewById(R.id.back);
        backButton.setOnClickListener(this::onBackClicked);

        editText = (HelveticaEditText) rootView.findViewById(R.id.edit_text);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.setEnabledWithAlpha(sendButton, s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextView calls every watcher's onTextChanged before any afterTextChanged, so the
                // alpha set here is the last one applied on each edit.
                if (s.length() == 0) {
                    sendButton.setAlpha(0.5f);
                } else {
                    sendButton.setAlpha(1f);
                }
            }

        };
        editText.addTextChangedListener(textWatcher);
        return rootView;
    }

    private void onSendClicked(View view) {
        // The button is normally disabled when the field is empty, but the click handler checks
        // again and shows a toast instead of sending.
        if (editText.getText().toString().length() == 0) {
            MessageHelper.showStringToastDefault(R.string.something_wrong_wrong_data);
            editText.requestFocus();
            return;
        }
        String body = editText.getText().toString();
        // Over 500 characters only adds a long toast; the full body is still emailed. For example,
        // 620 characters show the warning and then send all 620.
        if (body.length() > 500) {
            MessageHelper.showStringToast(R.string.feedback_warning, Toast.LENGTH_LONG);
        }
        // The email gets the fixed subject shown here; the host activity is passed along with it.
        AppUtils.sendFeedbackEmail(body, "Rate feedback Android", settingsActivity);
        settingsActivity.popBackStack(this);
    }

    private void onBackClicked(View view) {
        // The keyboard opened in onResume is hidden before the fragment is popped.
        AppUtils.hideKeyboard(settingsActivity, editText);
        settingsActivity.popBackStack(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler posts to the main thread's looper because onResume runs there. The delayed
        // task checks for detachment and a saved activity state first, since by then the fragment
        // may already be gone.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.isFragmentDetached(FeedbackFragment.this)) {
                    return;
                }
                if (settingsActivity.isSavedInstanceState()) {
                    return;
                }
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) settingsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // SHOW_FORCED opens the keyboard without a tap on the field.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }, 100);

    }

    @Override
    public void onDestroyView() {
        editText.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }
}
