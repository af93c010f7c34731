package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cysavik.database2.Message;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomHisTypingTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** What he types, before he sends it, shows live as his row in the open room. */
    @Test
    public void hisLiveTypingShowsInTheOpenRoom() throws Exception {
        screen.chatWithHim("+15550001901", "+15550001902");
        ChatActivity activity = screen.openFromChatList("hello");
        WebSocket his = screen.hisChatSocket(new LinkedBlockingQueue<>());
        try {
            his.send("on my way");
            ChatFragment room = activity.getChatFragment();
            Message live = ChatRoomScreen.await(() -> room.liveMessagesAdapter.messages.isEmpty() ? null : room.liveMessagesAdapter.messages.first());
            assertNotNull("his row shown", live);
            assertEquals("on my way", live.getText());
            assertEquals(screen.server.userIdOf(screen.him), live.getInternalId().longValue());
        } finally {
            his.close(1000, null);
        }
    }
}
