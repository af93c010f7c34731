/*
 * Collects an email and password, checks them, and starts a LoginTask with the pair. The Done key
 * on the password field and the connect button run the same checks in the same order. Both
 * handlers share lastClickTime, so taps or Done presses closer than 500 ms apart are dropped. The
 * static logout resets the stored id to 0, clears the app's trackers, blanks the stored optional
 * string and shows a toast.
 */
package com.cysavik.ui.fragment.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.signin.LoginTask;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppFonts;

public class EmailAuthFragment extends Fragment {

    /**
     * Shared by both submit handlers; 0 means no attempt has been made yet, so the first attempt
     * always passes the 500 ms check.
     */
    private long lastClickTime                 = 0;
    private TextView emailView;
    public  TextView passwordView;
    public  View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_email_auth,container,false);
        View.OnClickListener backClickListener = v -> getActivity().finish();
        root.findViewById(R.id.back).setOnClickListener(backClickListener);

        emailView = (TextView) root.findViewById(R.id.email);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(emailView);

        passwordView = (TextView) root.findViewById(R.id.password);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(passwordView);
        passwordView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Debounce: with a previous attempt at 1000 ms, a press at 1300 ms (gap 300) is
                // ignored and one at 1600 ms (gap 600) goes through.
                if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime > 500L) {
                    // The time is stamped before validation, so a press that fails validation
                    // still blocks the next 500 ms.
                    lastClickTime = System.currentTimeMillis();
                    String email = emailView.getText().toString().trim();
                    // pass is only read once the email is known to be non-empty, through the
                    // assignment inside the else-if.
                    String pass = "";
                    // Checks run in order: empty email, empty password, then the email pattern.
                    // The email is trimmed but the password is not, so a password of spaces counts
                    // as non-empty.
                    if (email.isEmpty()) {
                        MessageHelper.showStringToastDefault(R.string.empty_email_string);
                    } else if ((pass = passwordView.getText().toString()).isEmpty()) {
                        MessageHelper.showStringToastDefault(R.string.empty_pass_string);
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        MessageHelper.showStringToastDefault(R.string.email_not_valid);
                    } else {
                        // Raw Pair with the email first and the password second.
                        Pair pair = new Pair(email,pass);
                        new LoginTask(this).executeOnAppExecutor(pair);
                    }
                }
                // Done is consumed even when it was debounced or failed validation.
                return true;
            }
            // Other IME actions fall through to the field's default handling.
            return false;
        });

        progressView = root.findViewById(R.id.progress);
        // Same debounce and validation as the Done handler, so any change to one has to be made to
        // the other as well.
        root.findViewById(R.id.connect).setOnClickListener(v -> {
            if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime > 500L) {
                lastClickTime = System.currentTimeMillis();
                String email = emailView.getText().toString().trim();
                String pass = "";
                if (email.isEmpty()) {
                    MessageHelper.showStringToastDefault(R.string.empty_email_string);
                } else if ((pass = passwordView.getText().toString()).isEmpty()) {
                    MessageHelper.showStringToastDefault(R.string.empty_pass_string);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    MessageHelper.showStringToastDefault(R.string.email_not_valid);
                } else {
                    Pair pair = new Pair(email,pass);
                    new LoginTask(this).executeOnAppExecutor(pair);
                }
            }
        });

        return root;
    }

    /**
     * Static, so it can run without a fragment instance; it clears the stored id, the trackers and
     * the optional string, then shows the something_wrong toast.
     */
    public static void logout(){
        TinyDbWrap.TinyDbHolder.getInstance().setStoredId(0L);
        CysavikApp.getInstance().trackers.clear();
        TinyDbWrap.TinyDbHolder.getInstance().setOptionalString("");
        MessageHelper.showStringToastDefault(R.string.something_wrong);
    }
}
