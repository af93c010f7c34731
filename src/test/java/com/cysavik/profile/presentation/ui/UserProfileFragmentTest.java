package com.cysavik.profile.presentation.ui;

import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.asUser;
import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.postPicture;
import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 49: another user's profile shows their wall, or "access denied" when they closed it to me. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {

    private String friend;
    private long friendId;

    @Before
    public void signIn() throws Exception {
        DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+12025550490");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(token)));
    }

    /** Each test has its own friend: the server keeps their privacy for the whole run. */
    private void friend(String phone) {
        friend = TestServer.get().signInByPhone(phone);
        friendId = TestServer.get().userIdOf(friend);
    }

    /** Opens the profile as a chat's "open profile" does: by the user's id. */
    private UserProfileFragment openFriend() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("jqoievnzmnka", friendId);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName()) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
    }

    @Test
    public void showsTheFriendsWallAndOpensTheirAvatar() {
        friend("+12025550491");
        long postId = postPicture(friend);
        UserProfileFragment profile = openFriend();
        waitFor(() -> profile.pagerAdapter.getCount() == 1);
        assertEquals(postId, (long) profile.pagerAdapter.getPost(0).getId());
        assertEquals(View.GONE, profile.getView().findViewById(R.id.access_denied).getVisibility());

        profile.getView().findViewById(R.id.avatar).performClick();
        Intent avatar = shadowOf(profile.getActivity()).getNextStartedActivity();
        assertEquals(AvatarDetailActivity.class.getName(), avatar.getComponent().getClassName());
        AvatarDetailActivity detail = Robolectric.buildActivity(AvatarDetailActivity.class, avatar).setup().get();
        assertEquals("+12025550491", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void wallOpenOnlyToOthersShowsAccessDenied() {
        friend("+12025550492");
        postPicture(friend);
        asUser(friend, "POST", "users/self/privacy/", "{\"privacy_mode\":\"only\",\"privacy_mode_users\":[]}");
        UserProfileFragment profile = openFriend();
        waitFor(() -> profile.getView().findViewById(R.id.access_denied).getVisibility() == View.VISIBLE);
        assertEquals(0, profile.pagerAdapter.getCount());
    }
}
