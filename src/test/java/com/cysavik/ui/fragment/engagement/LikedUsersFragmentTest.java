package com.cysavik.ui.fragment.engagement;

import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.asUser;
import static com.cysavik.profile.presentation.ui.ProfileFragmentTest.postPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Who liked my post, opened as a like notification opens it (ProfileActivity, action 2). */
@RunWith(RobolectricTestRunner.class)
public class LikedUsersFragmentTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in and opens the likes of a post of mine; returns the fragment's view. */
    private static View openLikes(long postId, StubServer server, String me) {
        TinyDbWrap.getInstance().setAuthToken(me);
        TinyDbWrap.getInstance().setUserId(server.userIdOf(me));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("required_action", 2).putExtra("dfcnetryuigjko", postId).putExtra("jqoievnzmnka", server.userIdOf(me));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(LikedUsersFragment.class.getName() + server.userIdOf(me)).getView();
    }

    @Test
    public void theUsersWhoLikedMyPostAreListed() throws Exception {
        StubServer server = TestServer.get();
        String me = server.signInByPhone("+12025550521");
        String friend = server.signInByPhone("+12025550522");
        long postId = postPicture(me);
        asUser(me, "POST", "wall/" + postId + "/likes/", "");
        asUser(friend, "POST", "wall/" + postId + "/likes/", "");
        View likes = openLikes(postId, server, me);
        RecyclerView list = likes.findViewById(R.id.contacts);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // each liker's avatar is a square beside the name
        waitFor(() -> list.getChildCount() == 2);
        View avatar = list.getChildAt(0).findViewById(R.id.view_liked_user_item_avatar);
        assertTrue(avatar.getWidth() + "x" + avatar.getHeight(), avatar.getHeight() >= 40 && avatar.getWidth() == avatar.getHeight());
        assertEquals(View.GONE, likes.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void aPostThatIsGoneShowsANetworkErrorAndNoOne() throws Exception {
        StubServer server = TestServer.get();
        String me = server.signInByPhone("+12025550523");
        long postId = postPicture(me);
        asUser(me, "DELETE", "wall/" + postId + "/", null);
        View likes = openLikes(postId, server, me);
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_network_fail);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) likes.findViewById(R.id.contacts)).getAdapter().getItemCount());
        assertEquals(View.GONE, likes.findViewById(R.id.progress_layout).getVisibility());
    }
}
