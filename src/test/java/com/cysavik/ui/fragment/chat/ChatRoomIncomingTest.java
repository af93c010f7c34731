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
public class ChatRoomIncomingTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** His reply shows in the open room, and the server gets my read mark for it. */
    @Test
    public void hisReplyShowsInTheOpenRoomAndIsMarkedRead() throws Exception {
        screen.chatWithHim("+15550002231", "+15550002232");
        ChatActivity room = screen.openFromChatList("are you there");
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "are you there")));

        screen.heSays("his reply");
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "his reply")));
        assertTrue(ChatRoomScreen.await(() -> {
            try {
                for (JsonElement e : screen.serverMessages()) {
                    JsonObject m = e.getAsJsonObject();
                    if (m.get("text").getAsString().equals("his reply")) return m.getAsJsonObject("read_ids").has(String.valueOf(screen.me));
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return false;
        }));

        // a bot's profile incentive: its words and its button read apart, and the button opens my profile's edit screen
        com.google.gson.JsonObject incentive = new com.google.gson.JsonObject();
        incentive.addProperty("text", "add a photo to your profile");
        screen.post("chats/" + screen.chatId + "/messages/profile_incentive/", incentive);
        android.widget.TextView words = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "add a photo to your profile"));
        assertNotNull(words);
        android.view.View row = words;
        while (row.getParent() != room.findViewById(R.id.messages_list)) row = (android.view.View) row.getParent();
        android.widget.TextView button = (android.widget.TextView) ((android.view.ViewGroup) row.findViewById(R.id.button)).getChildAt(0);
        assertEquals(room.getString(R.string.profile_incentive_button_b), button.getText().toString());
        com.cysavik.profile.presentation.ui.ProfileFragmentTest.shownApart(words, button);
        com.cysavik.app.AppStartTest.show("chat-incentive", room);
        ChatRoomScreen.tap(button);
        assertNotNull(ChatRoomScreen.started(room, com.cysavik.profile.presentation.ui.ProfileChangingActivity.class));
    }
}
