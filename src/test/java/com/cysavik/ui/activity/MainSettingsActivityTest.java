package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.DataUsageFragment;
import com.cysavik.ui.fragment.InformationFragment;
import com.cysavik.ui.fragment.NotificationSettingsFragment;
import com.cysavik.ui.fragment.blacklist.BlacklistFragment;
import com.cysavik.ui.fragment.chat.FeedbackFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    @Before
    public void signIn() {
        com.cysavik.app.DelayedStartup.await();
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+15550002002"));
    }

    private static MainSettingsActivity open(int action) {
        Intent intent = new Intent(CysavikApp.getInstance(), MainSettingsActivity.class).putExtra("required_action", action);
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Job 71: each settings action opens its screen. */
    @Test
    public void actionsOpenTheirScreens() {
        Class<?>[] screens = {BlacklistFragment.class, InformationFragment.class, null,
                DataUsageFragment.class, FeedbackFragment.class, NotificationSettingsFragment.class};
        for (int action = 0; action < screens.length; action++) {
            if (screens[action] == null) {
                continue;
            }
            Fragment shown = open(action).getSupportFragmentManager().findFragmentById(R.id.root_layout);
            assertNotNull("action " + action, shown);
            assertEquals(screens[action], shown.getClass());
        }
    }

    /** Feedback: an empty text is refused and the screen stays; a written one is handed on and the screen closes. */
    @Test
    public void feedbackNeedsText() {
        MainSettingsActivity activity = open(4);
        FeedbackFragment feedback = (FeedbackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        feedback.getView().findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.root_layout));

        ((EditText) feedback.getView().findViewById(R.id.edit_text)).setText("works well");
        feedback.getView().findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the only screen on the stack: leaving it closes the settings
        assertTrue(activity.isFinishing());
    }
}
