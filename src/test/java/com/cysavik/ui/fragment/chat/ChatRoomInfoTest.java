package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomInfoTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** His newest row shows its time, not the line above; a tap on the row before shows both lines, a second hides them. */
    @Test
    public void newestRowShowsItsTimeAndATapTogglesTheInfoOfAnother() throws Exception {
        screen.chatWithHim("+15550002214", "+15550002215");
        screen.heSays("older from him");
        screen.heSays("newest from him");
        ChatActivity room = screen.openFromChatList();
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "newest from him")));
        java.util.List<View> rows = ChatRoomScreen.rows(room, "text", false);
        View older = rows.get(0), newest = rows.get(1);
        assertTrue("his newest row shows its time", newest.findViewById(R.id.bottom_info_layout).getHeight() > 0);
        assertEquals("and no line above it", 0, newest.findViewById(R.id.top_info_layout).getHeight());
        ChatRoomScreen.tap(ChatRoomScreen.bubble(room, "older from him"));
        assertNotNull(ChatRoomScreen.await(() -> older.findViewById(R.id.top_info_layout).getHeight() > 0));
        ChatRoomScreen.tap(ChatRoomScreen.bubble(room, "older from him"));
        assertNotNull(ChatRoomScreen.await(() -> older.findViewById(R.id.top_info_layout).getHeight() == 0));
        assertTrue(newest.findViewById(R.id.bottom_info_layout).getHeight() > 0);
    }
}
