package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomMyTypingTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** What I type in the room, before I send it, reaches him live on the chat's socket. */
    @Test
    public void myTypingReachesHim() throws Exception {
        screen.chatWithHim("+15550006501", "+15550006502");
        ChatActivity room = screen.openFromChatList("hello");
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket his = screen.hisChatSocket(frames);
        try {
            ((EditText) room.findViewById(R.id.message_input)).setText("hello th");
            String frame = ChatRoomScreen.await(() -> {
                String f = frames.poll();
                return f != null && f.contains("hello th") ? f : null;
            });
            assertNotNull("my text on his socket", frame);
            assertTrue(frame, frame.contains("\"user_id\":" + screen.me));
        } finally {
            his.close(1000, null);
        }
    }
}
