/*
 * Hosts the main settings fragment under a back button. onCreate adds the fragment only when the
 * fragment manager holds none with its tag, so recreating the activity does not stack a second
 * copy. start launches the screen for a result with request code 300.
 */
package com.cysavik.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.ui.fragment.blacklist.MainSettingsFragment;

public class GeneralSettingsActivity extends LifecycleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        if (getSupportFragmentManager().findFragmentByTag(MainSettingsFragment.class.getSimpleName()) == null) {
            Fragment mainSettingsFragment = MainSettingsFragment.instantiate(this, MainSettingsFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.root, mainSettingsFragment,
                                                               mainSettingsFragment.getClass().getSimpleName()).commit();
        }
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        // Finishes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, GeneralSettingsActivity.class), 300);
    }
}
