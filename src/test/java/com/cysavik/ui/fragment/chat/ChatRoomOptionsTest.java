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
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.app.AppStartTest;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.ui.activity.WallpaperActivity;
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
import org.robolectric.shadows.ShadowActivity;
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

    /**
     * A tap on the room's title bar opens the chat's options, whose rows apply to this
     * chat: notifications off, do not disturb for 8 hours, and a wallpaper picked in the gallery
     * and set on its preview shows behind the room.
     */
    @Test
    public void optionsOpenFromTheTitleAndApplyToThisChat() throws Exception {
        screen.chatWithHim("+15550002241", "+15550002242");
        ChatActivity room = screen.openFromChatList("hi");
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "hi")));
        String options = ChatOptionsFragment.class.getName();
        assertNull(room.getSupportFragmentManager().findFragmentByTag(options));

        ChatRoomScreen.tap(room.findViewById(R.id.toolbar));
        assertNotNull(room.getSupportFragmentManager().findFragmentByTag(options));
        AppStartTest.show("chat-options", room);

        ChatRoomScreen.tap(room.findViewById(R.id.notification));
        assertFalse(TinyDbWrap.getInstance().getBoolean(Long.toString(screen.chatId), true));

        TextView muteValue = room.findViewById(R.id.not_disturb_value);
        String unmuted = muteValue.getText().toString();
        ChatRoomScreen.tap(room.findViewById(R.id.not_disturb));
        ListView durations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppStartTest.show("chat-options-mute", durations.getRootView());
        assertEquals("For 8 hours", ((TextView) durations.getChildAt(1)).getText().toString());
        ChatRoomScreen.tap(durations.getChildAt(1));
        ChatRoomScreen.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotEquals(unmuted, muteValue.getText().toString());
        long mutedFor = TinyDbWrap.getInstance().getLong("mmmhgffda" + screen.chatId, -1L) - System.currentTimeMillis();
        assertTrue(mutedFor + " ms", Math.abs(mutedFor - 8 * 3600_000L) < 600_000L);

        ChatRoomScreen.tap(room.findViewById(R.id.wallpaper));
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppStartTest.show("chat-options-wallpaper-from", sources.getRootView());
        ChatRoomScreen.tap(sources.getChildAt(0));
        GridView swatches = room.findViewById(R.id.gridView);
        AppStartTest.show("wallpapers", room);
        assertTrue("swatches in three columns", swatches.getChildAt(0).getWidth() > swatches.getWidth() / 4);
        ChatRoomScreen.tap(swatches.getChildAt(3));
        ShadowActivity.IntentForResult preview = shadowOf(room).getNextStartedActivityForResult();
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class, preview.intent).setup().get();
        AppStartTest.show("wallpaper", wallpaper);
        ChatRoomScreen.tap(wallpaper.findViewById(R.id.set));
        shadowOf(room).receiveResult(preview.intent, shadowOf(wallpaper).getResultCode(), shadowOf(wallpaper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // back from the options, the room shows the wallpaper
        ChatRoomScreen.tap(room.findViewById(R.id.back));
        View chat = ChatRoomScreen.await(() -> room.getChatFragment().getView());
        assertEquals("def3", Chat.getChat(screen.chatId).getWallpaperUri());
        assertNotNull(chat.getBackground());
        AppStartTest.show("chat-wallpaper", room);
    }
}
