package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.ui.fragment.ChatListFragmentTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import java.util.function.Supplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomOptionsTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Job 16: the options open only when asked (the menu key), and mute and notifications apply to this chat. */
    @Test
    public void optionsOpenWhenAskedAndApplyToThisChat() throws Exception {
        screen.chatWithHim("+15550002241", "+15550002242");
        ChatActivity room = screen.openFromChatList("hi");
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "hi")));
        String options = ChatOptionsFragment.class.getName();
        assertNull(room.getSupportFragmentManager().findFragmentByTag(options));

        room.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        room.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(room.getSupportFragmentManager().findFragmentByTag(options));

        room.findViewById(R.id.notification).performClick();
        assertFalse(TinyDbWrap.getInstance().getBoolean(Long.toString(screen.chatId), true));

        TextView muteValue = room.findViewById(R.id.not_disturb_value);
        String unmuted = muteValue.getText().toString();
        room.findViewById(R.id.not_disturb).performClick();
        android.support.v7.app.AlertDialog durations = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        durations.getListView().performItemClick(durations.getListView().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(unmuted, muteValue.getText().toString());
        assertTrue(TinyDbWrap.getInstance().getLong("mmmhgffda" + screen.chatId, -1L) > System.currentTimeMillis());
    }
}
