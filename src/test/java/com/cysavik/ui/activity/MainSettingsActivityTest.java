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
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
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

    /** Each settings action opens its screen. */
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

    /** Draws the screen as the display's next frame does (the pager's slide moves on frames), and tells whether the view shows. */
    public static boolean shownOnADrawnFrame(android.app.Activity screen, android.view.View view) {
        android.view.View window = screen.getWindow().getDecorView();
        window.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** The settings row whose label reads this text (its first child), or null. */
    private static android.view.ViewGroup row(android.view.ViewGroup rows, String label) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View child = rows.getChildAt(i);
            if (child instanceof android.view.ViewGroup && ((android.view.ViewGroup) child).getChildAt(0) instanceof android.widget.TextView
                    && label.contentEquals(((android.widget.TextView) ((android.view.ViewGroup) child).getChildAt(0)).getText())) {
                return (android.view.ViewGroup) child;
            }
        }
        return null;
    }

    /** Scrolls the settings as a finger's drag would until the view's bottom shows, then asserts it shows whole. */
    private static void scrollTo(android.widget.ScrollView scroll, android.view.View view) {
        scroll.scrollTo(0, Math.max(0, view.getBottom() - scroll.getHeight()));
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue("reached: " + view, view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
    }

    /**
     * From the app's start: my profile's Settings opens the settings, whose every row is
     * reached by scrolling and none is the test crash; the rows' labels name what their switches
     * change; Back closes them.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void settingsFromMyProfileReachEveryRowAndNameTheirChanges() throws Exception {
        String token = TestServer.signIn("+15550002071");
        com.cysavik.cache.CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(
                com.cysavik.api.ApiService.getInstance().getUser(TestServer.get().userIdOf(token)));
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChatRoomScreen.tap(main.findViewById(R.id.tab_profile));
        Fragment profile = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.cysavik.profile.presentation.ui.ProfileFragment) profile = f;
        }
        android.view.View settingsButton = profile.getView().findViewById(R.id.settings);
        // (the pager slides to the profile page)
        assertTrue(ChatRoomScreen.await(() -> shownOnADrawnFrame(main, settingsButton)));
        com.cysavik.app.AppStartTest.show("my-profile", main);
        ChatRoomScreen.tap(settingsButton);
        Intent opened = shadowOf(main).getNextStartedActivity();
        while (opened != null && !GeneralSettingsActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("settings", settings);

        android.view.View last = settings.findViewById(R.id.throw_error);
        android.view.ViewGroup rows = (android.view.ViewGroup) last.getParent();
        android.widget.ScrollView scroll = (android.widget.ScrollView) rows.getParent();
        for (int id : new int[]{R.id.tutorial, R.id.not_disturb, R.id.message, R.id.contact_developers, R.id.log_out}) {
            scrollTo(scroll, settings.findViewById(id));
        }
        assertFalse("no row throws an error", last.isShown());
        com.cysavik.app.AppStartTest.show("settings-scrolled", settings);

        // the row that reads "Profile visit notifications" turns them off on the server
        android.view.ViewGroup visits = row(rows, "Profile visit notifications");
        assertEquals(R.id.profile_incentive_option, visits.getId());
        scrollTo(scroll, visits);
        ChatRoomScreen.tap(visits);
        assertNotNull(ChatRoomScreen.await(() -> com.cysavik.profile.presentation.ui.ProfileFragmentTest
                .asUser(token, "GET", "users/self/", null).contains("\"visits_notify\":\"false\"") ? true : null));
        // and the switch of the row that reads "Chat requests" changes whether I get them
        android.view.ViewGroup requests = row(rows, "Chat requests");
        android.support.v7.widget.SwitchCompat requestsSwitch = requests.findViewById(R.id.suggest_option_switch);
        boolean was = requestsSwitch.isChecked();
        scrollTo(scroll, requests);
        ChatRoomScreen.tap(requestsSwitch);
        assertNotNull(ChatRoomScreen.await(() -> com.cysavik.profile.presentation.ui.ProfileFragmentTest
                .asUser(token, "GET", "users/self/", null).contains("\"suggestion\":\"" + !was + "\"") ? true : null));

        scroll.scrollTo(0, 0);
        ChatRoomScreen.tap(settings.findViewById(R.id.back));
        assertTrue(settings.isFinishing());
    }
}
