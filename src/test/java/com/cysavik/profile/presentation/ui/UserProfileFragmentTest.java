package com.cysavik.profile.presentation.ui;

import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.asUser;
import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.postPicture;
import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.app.AppStartTest;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Another user's profile shows their wall, or "access denied" when they closed it to me. */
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

    /** From the chat with him, his profile (the options' open profile) reads its header and says it is closed. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void wallOpenOnlyToOthersShowsAccessDenied() throws Exception {
        ChatRoomScreen chat = new ChatRoomScreen();
        chat.chatWithHim("+12025550493", "+12025550492");
        postPicture(chat.him);
        asUser(chat.him, "POST", "users/self/privacy/", "{\"privacy_mode\":\"only\",\"privacy_mode_users\":[]}");
        ChatActivity room = chat.openFromChatList("hello");
        ChatRoomScreen.tap(room.findViewById(R.id.toolbar));
        ChatRoomScreen.tap(room.findViewById(R.id.open_profile));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, ChatRoomScreen.started(room, ProfileActivity.class)).setup().get();
        View denied = ChatRoomScreen.await(() -> {
            android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
            View v = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.access_denied);
            return v != null && v.isShown() ? v : null;
        });
        assertNotNull("a closed profile says so", denied);
        AppStartTest.show("profile-closed", activity);
        assertEquals(activity.getString(R.string.new_personal_profile_access_denied_text), ((TextView) denied).getText().toString());
        ProfileFragmentTest.shownApart(activity.findViewById(R.id.back), activity.findViewById(R.id.profile_title),
                activity.findViewById(R.id.chat), activity.findViewById(R.id.audio_call), activity.findViewById(R.id.video_call),
                activity.findViewById(R.id.user_name), denied);
        UserProfileFragment profile = (UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
        assertEquals(0, profile.pagerAdapter.getCount());
        ChatRoomScreen.tap(activity.findViewById(R.id.back));
        assertTrue(activity.isFinishing());
    }
}
