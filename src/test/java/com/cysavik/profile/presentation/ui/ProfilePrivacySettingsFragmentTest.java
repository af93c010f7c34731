package com.cysavik.profile.presentation.ui;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.ar.share.ShareFragment;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.User;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.MainSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The profile privacy choice is sent to the server and kept once accepted. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePrivacySettingsFragmentTest {

    private static final String MODE_KEY = "sdflisdsd[PSADLSDSD48";

    @Before
    public void signOut() {
        TestServer.get();
        TinyDbWrap.getInstance().clearAll();
    }

    private static MainSettingsActivity openPrivacy() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSettingsActivity.class)
                .putExtra("required_action", 7);
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void contactsOnlyIsSavedOnTheServer() {
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+12025550220"));
        MainSettingsActivity activity = openPrivacy();
        assertTrue(((CheckBox) activity.findViewById(R.id.everyone)).isChecked());
        activity.findViewById(R.id.check_all_cysavik).performClick();
        waitFor(() -> "contacts".equals(TinyDbWrap.getInstance().getString(MODE_KEY, "all")));
        assertTrue(((CheckBox) activity.findViewById(R.id.all_cysavik)).isChecked());
    }

    /**
     * "Only the people I follow" lists them; the one tapped is the only one who sees my profile,
     * once the server took the choice.
     */
    @Test
    public void onlyTheOnePickedAmongThoseIFollow() throws Exception {
        StubServer server = TestServer.get();
        TestServer.signIn("+12025550230");
        User friend = ApiService.getInstance().getUser(server.userIdOf(server.signInByPhone("+12025550231")));
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(friend);
        AtomicInteger followed = new AtomicInteger();
        FollowedUserRepository.addChannelContact(followed::incrementAndGet, () -> { }, friend, () -> { });
        waitFor(() -> followed.get() > 0);
        MainSettingsActivity activity = openPrivacy();
        activity.findViewById(R.id.check_only_following).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShareFragment picker = (ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        waitFor(() -> picker.contactsList.findViewWithTag(friend) != null);
        picker.contactsList.findViewWithTag(friend).performClick();
        activity.findViewById(R.id.menu_item_accept).performClick();
        waitFor(() -> "only".equals(TinyDbWrap.getInstance().getString(MODE_KEY, "all")));
        assertEquals(Collections.singletonList(friend.getId()), TinyDbWrap.getInstance().getLongList(";;posdfas[fowvw]dp,[g49"));
    }

    /** A list emptied elsewhere: my user, loaded again, brings the empty list in place of the kept one. */
    @Test
    public void anEmptiedListFromTheServerReplacesTheKeptOne() {
        TestServer.signIn("+12025550250");
        TinyDbWrap.getInstance().putLongList(";;posdfas[fowvw]dp,[g49", new ArrayList<>(Collections.singletonList(7L)));
        ApiService.getInstance().updatePrivacyAsync(ProfilePrivacySettingsFragment.MODE.ONLY, Collections.emptyList()).blockingGet();
        ApiService.getInstance().getUserSelfAsync().blockingGet();
        assertEquals(Collections.emptyList(), TinyDbWrap.getInstance().getLongList(";;posdfas[fowvw]dp,[g49"));
    }

    @Test
    public void screenShowsTheConfirmedMode() {
        // signed in, as the screen's own loads need: a refused load signs the app out and ends it
        TestServer.signIn("+12025550240");
        TinyDbWrap.getInstance().putString(MODE_KEY, "contacts");
        MainSettingsActivity activity = openPrivacy();
        assertTrue(((CheckBox) activity.findViewById(R.id.all_cysavik)).isChecked());
        assertEquals(false, ((CheckBox) activity.findViewById(R.id.everyone)).isChecked());
    }
}
