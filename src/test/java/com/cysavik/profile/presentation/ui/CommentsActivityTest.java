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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 51: liking and commenting a post, the list of who liked it, and removing a comment. */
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

    /** The first post's page on the friend's profile, once shown. */
    private static WallPostView firstPostOf(long userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("jqoievnzmnka", userId);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor(() -> {
            UserProfileFragment f = (UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
            return f != null && f.pagerAdapter.getCount() == 1 && f.pagerAdapter.getPageView(0).isAttachedToWindow();
        });
        return ((UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName()))
                .pagerAdapter.getPageView(0);
    }

    @Test
    public void likeAndCommentAFriendsPost() {
        String friend = TestServer.get().signInByPhone("+12025550511");
        long postId = postPicture(friend);
        WallPostView page = firstPostOf(TestServer.get().userIdOf(friend));

        page.findViewById(R.id.likesBtn).performClick();
        waitFor(() -> asUser(friend, "GET", "wall/" + postId + "/likes/", null).contains("+12025550510"));
        assertEquals("1", ((TextView) page.findViewById(R.id.likes_count)).getText().toString());

        // the panel takes one tap per 600 ms: tap until the comments open
        waitFor(() -> {
            page.findViewById(R.id.commentBtn).performClick();
            return shadowOf(page.getActivity()).peekNextStartedActivityForResult() != null;
        });
        Intent comments = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
        ((EditText) screen.findViewById(R.id.add_comment)).setText("  nice view ");
        screen.findViewById(R.id.sent).performClick();
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.comments)).getAdapter().getItemCount() == 1);
        assertTrue(asUser(friend, "GET", "wall/" + postId + "/comments/", null).contains("\"text\":\"nice view\""));
        assertEquals("", ((EditText) screen.findViewById(R.id.add_comment)).getText().toString());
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
}
