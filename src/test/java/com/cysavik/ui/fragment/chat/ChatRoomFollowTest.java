package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.cysavik.app.AppStartTest;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomFollowTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * The room's banner shows for him, whom I don't follow, and a tap on it follows him;
     * the chat options' blacklist row names its action.
     */
    @Test
    public void theBannerFollowsTheOtherMember() throws Exception {
        screen.chatWithHim("+15550002001", "+15550002002");
        ChatActivity room = screen.openFromChatList("hello");
        assertTrue("the banner shows", room.findViewById(R.id.follow_banner).isShown());
        ChatRoomScreen.tap(room.findViewById(R.id.follow_banner));
        assertEquals(room.getString(R.string.user_followed), ChatRoomScreen.await(ShadowToast::getTextOfLatestToast));
        String follows = screen.get("users/" + screen.me + "/follows/").toString();
        assertTrue(follows, follows.contains("\"id\":" + screen.server.userIdOf(screen.him)));

        // the chat options' blacklist row names what a tap does: it offers to add him, its dialog
        // asks the same, and once he is on my blacklist it offers to remove him
        ChatRoomScreen.tap(room.findViewById(R.id.toolbar));
        TextView row = room.findViewById(R.id.exit_text);
        // the row is the options' last: a finger drags the list up to it
        View list = row;
        while (!(list instanceof ScrollView)) list = (View) list.getParent();
        int x = list.getWidth() / 2, y = list.getHeight() - 20;
        long now = SystemClock.uptimeMillis();
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            MotionEvent event = MotionEvent.obtain(now, now += 20, move[0], x, y - move[1], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AppStartTest.show("chat-options-blacklist", room);
        assertEquals("Add to blacklist", row.getText().toString());

        ChatRoomScreen.tap(room.findViewById(R.id.exit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add to blacklist", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ChatRoomScreen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(ChatRoomScreen.await(() -> row.getText().toString().equals("Remove from blacklist")));
        AppStartTest.show("chat-options-blacklisted", room);
        Request mine = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/users/self/blacklist/")
                .header("Authorization", "Token " + com.cysavik.pref.TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false)).build();
        String blacklist = new OkHttpClient().newCall(mine).execute().body().string();
        assertTrue(blacklist, blacklist.contains("\"id\":" + screen.server.userIdOf(screen.him)));
    }
}
