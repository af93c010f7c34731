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
public class ChatRoomSendTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Two texts I send show in the room, then turn sent under the server's ids. */
    @Test
    public void sentTextsShowThenTurnSent() throws Exception {
        screen.chatWithHim("+15550002221", "+15550002222");
        ChatActivity room = screen.openFromChatList("hello");
        EditText input = room.findViewById(R.id.message_input);
        for (String text : new String[]{"one from me", "two from me"}) {
            input.setText(text);
            ChatRoomScreen.tapSend(room);
            assertNotNull(text, ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, text)));
        }

        ChatFragment fragment = room.getChatFragment();
        assertTrue(ChatRoomScreen.await(() -> {
            int sent = 0;
            try {
                for (JsonElement e : screen.serverMessages()) {
                    String id = e.getAsJsonObject().get("id").getAsString();
                    for (Message m : fragment.messageLoader.getMessageList().items) {
                        if (id.equals(m.getId()) && m.getStatus() == 2 && m.getText().endsWith("from me")) sent++;
                    }
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return sent == 2;
        }));
        TextView last = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "two from me"));
        assertNotNull(last);

        // My row reads its time once, beside its state
        View row = last;
        while (row.getId() != R.id.root_container) row = (View) row.getParent();
        String time = null;
        for (Message m : fragment.messageLoader.getMessageList().items) {
            if ("two from me".equals(m.getText())) time = m.getCurrentTimezoneTime();
        }
        String info = ((TextView) row.findViewById(R.id.date)).getText() + " " + ((TextView) row.findViewById(R.id.ok)).getText();
        com.cysavik.app.AppStartTest.show("my-sent-row", room);
        assertEquals(info, info.indexOf(time), info.lastIndexOf(time));
        assertTrue(info, info.endsWith(time + " sent"));
    }
}
