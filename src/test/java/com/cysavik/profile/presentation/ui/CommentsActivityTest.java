package com.cysavik.profile.presentation.ui;

import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.asUser;
import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.postPicture;
import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.profile.presentation.ui.post.WallPostView;
import com.cysavik.ui.activity.ProfileActivity;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Liking and commenting a post, the list of who liked it, and removing a comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    private String me;

    @Before
    public void signIn() throws Exception {
        DelayedStartup.await();
        StubServer server = TestServer.get();
        me = TestServer.signIn("+12025550510");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(me)));
        // Robolectric's default (legacy) bitmaps can't be blurred as the like overlay does: no pictures
        ImageLoader.getInstance().denyNetworkDownloads(true);
    }

    /** His profile, opened from the chat with him. */
    private ProfileActivity profileScreen;

    /** From the chat with him, his profile's first post page, once shown. */
    private WallPostView firstPostOf(ChatRoomScreen chat) throws Exception {
        ChatActivity room = chat.openFromChatList("look at my wall");
        ChatRoomScreen.tap(room.findViewById(R.id.toolbar));
        ChatRoomScreen.tap(room.findViewById(R.id.open_profile));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, ChatRoomScreen.started(room, ProfileActivity.class)).setup().get();
        profileScreen = activity;
        waitFor(() -> {
            UserProfileFragment f = (UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
            return f != null && f.pagerAdapter.getCount() == 1 && f.pagerAdapter.getPageView(0).isShown();
        });
        return ((UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName()))
                .pagerAdapter.getPageView(0);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void likeAndCommentAFriendsPost() throws Exception {
        ChatRoomScreen chat = new ChatRoomScreen();
        chat.chatWithHim("+12025550514", "+12025550511");
        String friend = chat.him;
        long postId = postPicture(friend);
        WallPostView page = firstPostOf(chat);

        ChatRoomScreen.tap(page.findViewById(R.id.likesBtn));
        waitFor(() -> asUser(friend, "GET", "wall/" + postId + "/likes/", null).contains("+12025550514"));
        assertEquals("1", ((TextView) page.findViewById(R.id.likes_count)).getText().toString());

        // the panel takes one tap per 600 ms: tap until the comments open
        Intent comments = ChatRoomScreen.await(() -> {
            ChatRoomScreen.tap(page.findViewById(R.id.commentBtn));
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(profileScreen).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() != null && CommentsActivity.class.getName().equals(next.intent.getComponent().getClassName())) return next.intent;
            }
            return null;
        });
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
        EditText field = screen.findViewById(R.id.add_comment);
        assertEquals(screen.getString(R.string.add_comment_hint), field.getHint().toString());
        ChatRoomScreen.tap(field);
        field.setText("  nice view ");
        shadowOf(Looper.getMainLooper()).idle(); // the typed text brings up Send
        ChatRoomScreen.tap(screen.findViewById(R.id.sent));
        RecyclerView list = screen.findViewById(R.id.comments);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(asUser(friend, "GET", "wall/" + postId + "/comments/", null).contains("\"text\":\"nice view\""));
        assertEquals("", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("comments", screen);
        // my comment's row: my avatar a square beside my name and words, the field under the list
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View avatar = row.findViewById(R.id.view_comment_item_avatar);
        assertTrue(avatar.getWidth() == avatar.getHeight() && avatar.getHeight() >= 24 * screen.getResources().getDisplayMetrics().density);
        ProfileFragmentTest.shownApart(screen.findViewById(R.id.back), avatar, row.findViewById(R.id.name), row.findViewById(R.id.comment), field);
    }

    @Test
    public void likersOfAPostAreListed() {
        String friend = TestServer.get().signInByPhone("+12025550512");
        long postId = postPicture(friend);
        asUser(me, "POST", "wall/" + postId + "/likes/", "");
        asUser(friend, "POST", "wall/" + postId + "/likes/", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LikedUsersActivity.class)
                .putExtra("asfdghjkl;fef24", postId).putExtra("jqoievnzmnka", TestServer.get().userIdOf(friend));
        LikedUsersActivity screen = Robolectric.buildActivity(LikedUsersActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.contacts);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());
    }

    /** Opens a post's comments as the post's panel does and waits for them to load. */
    private static RecyclerView comments(long postId, long ownerId, int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("asfdghjkl;fef24", postId).putExtra("jqoievnzmnka", ownerId);
        RecyclerView list = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get().findViewById(R.id.comments);
        waitFor(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    @Test
    public void onlyThePostsOwnerOrTheAuthorMayRemoveAComment() {
        String friend = TestServer.get().signInByPhone("+12025550513");
        long friendsPost = postPicture(friend);
        asUser(friend, "POST", "wall/" + friendsPost + "/comments/", "{\"text\":\"mine\"}");
        comments(friendsPost, TestServer.get().userIdOf(friend), 1).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(null, ShadowDialog.getLatestDialog());

        long myPost = postPicture(me);
        asUser(friend, "POST", "wall/" + myPost + "/comments/", "{\"text\":\"rude\"}");
        RecyclerView list = comments(myPost, TestServer.get().userIdOf(me), 1);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> asUser(me, "GET", "wall/" + myPost + "/comments/", null).contains("[]"));
    }

    /** A comment the server refuses (its post is gone) gives Send back, so it can be sent again. */
    @Test
    public void aRefusedCommentGivesSendBack() {
        long myPost = postPicture(me);
        asUser(me, "POST", "wall/" + myPost + "/comments/", "{\"text\":\"first\"}");
        View screen = comments(myPost, TestServer.get().userIdOf(me), 1).getRootView();
        asUser(me, "DELETE", "wall/" + myPost + "/", null);
        ChatRoomScreen.tap(screen.findViewById(R.id.add_comment));
        ((EditText) screen.findViewById(R.id.add_comment)).setText("second");
        shadowOf(Looper.getMainLooper()).idle();
        ChatRoomScreen.tap(screen.findViewById(R.id.sent));
        waitFor(() -> screen.findViewById(R.id.sent).isShown());
        assertEquals(View.GONE, screen.findViewById(R.id.sent_progress).getVisibility());
    }
}
