/*
 * Hosts the email sign-in screen. It plays the slide-in transition, inflates a layout with a root
 * container, and places an EmailAuthFragment there, tagged with its class name so the fragment
 * manager can find it again.
 */
package com.cysavik.ui.activity.signin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cysavik.cnsn.R;
import com.cysavik.ui.fragment.auth.EmailAuthFragment;

public class EmailAuthActivity extends AppCompatActivity {
    @SuppressWarnings("unused")
    private static final String TAG = EmailAuthActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_auth_email);
        // Runs only on first creation, so after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.root, new EmailAuthFragment(), EmailAuthFragment.class.getName())
                    .commit();
        }
    }
}
