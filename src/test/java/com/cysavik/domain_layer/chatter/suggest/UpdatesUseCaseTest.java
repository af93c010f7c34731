package com.cysavik.domain_layer.chatter.suggest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.ui.fragment.ChatListFragmentTest;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdatesUseCaseTest {

    /** The window draws its frames, running its views' animations, as a device's does for this class alone. */
    @After
    public void drawsNoMore() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** Whether a row of the chat list on this main screen shows the name, waiting up to 20 s. */
    private static boolean listShows(NavigationActivity main, String name) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ChatListFragment page = main.getAllChatsFragment();
            RecyclerView list = page != null && page.getView() != null ? page.getView().findViewById(R.id.chats) : null;
            for (int row = 0; list != null && row < list.getChildCount(); row++) {
                TextView shown = list.getChildAt(row).findViewById(R.id.name);
                if (shown != null && name.contentEquals(shown.getText())) return true;
            }
            // looks further down the list, as a user scrolls, and from the top again past its end
            if (list != null && list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
            else if (list != null) list.scrollToPosition(0);
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * A friend who renames himself and changes his avatar on his phone is renamed in my chat list by
     * the update sync of its pull to refresh, and his row shows his new avatar's thumbnail.
     */
    @Test
    public void renamedFriendIsPickedUpByTheUpdateSync() throws Exception {
        ShadowView.setUseRealDrawTraversals(true);
        StubServer server = TestServer.get();
        long me = server.userIdOf(TestServer.signIn("+15550002901"));
        String friend = server.signInByPhone("+15550002902");
        ChatListFragmentTest.openChat(me, friend, "hello");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertTrue(listShows(main, "+15550002902"));

        java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, picture);
        Request upload = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/storage/images/").header("Authorization", "Token " + friend)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", "me.jpg", RequestBody.create(MediaType.get("image/jpeg"), picture.toByteArray())).build()).build();
        String avatar = new JsonParser().parse(new OkHttpClient().newCall(upload).execute().body().string()).getAsJsonObject().get("url").getAsString();
        Request rename = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/users/self/")
                .header("Authorization", "Token " + friend).patch(new FormBody.Builder().add("full_name", "Bob Renamed").add("avatar", avatar).build()).build();
        String thumbnail = new JsonParser().parse(new OkHttpClient().newCall(rename).execute().body().string()).getAsJsonObject().get("avatar_thumbnail").getAsString();

        // my finger pulls the list down from its top
        RecyclerView list = main.getAllChatsFragment().getView().findViewById(R.id.chats);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View pulled = main.getAllChatsFragment().getView().findViewById(R.id.swipe_refresh);
        long t = SystemClock.uptimeMillis();
        pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 1200; y += 20) pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
        assertTrue(((SwipeRefreshLayout) pulled).isRefreshing());
        // the window draws its frames as time passes; the spinner settles into place over them, and its settling's end refreshes the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(listShows(main, "Bob Renamed"));
        for (int i = 0; i < 400 && ImageLoader.getInstance().getMemoryCache().keys().stream().noneMatch(k -> k.startsWith(thumbnail + "_")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("his row shows his new avatar's thumbnail", ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(thumbnail + "_")));
    }
}
