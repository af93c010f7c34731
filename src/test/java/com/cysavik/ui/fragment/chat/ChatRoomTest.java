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
public class ChatRoomTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * Job 14: a chat with two messages he wrote before the app started shows both bubbles, and an
     * empty input.
     */
    @Test
    public void hisTwoMessagesShowAsBubbles() throws Exception {
        screen.chatWithHim("+15550002211", "+15550002212");
        screen.heSays("first from him");
        screen.heSays("second from him");
        ChatActivity room = screen.openFromChatList();

        TextView first = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "first from him"));
        TextView second = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "second from him"));
        assertNotNull(first);
        assertNotNull(second);
        assertEquals("", ((EditText) room.findViewById(R.id.message_input)).getText().toString());
    }
}
