package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomFollowTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Job 20: the room's banner shows for him, whom I don't follow, and a tap on it follows him. */
    @Test
    public void theBannerFollowsTheOtherMember() throws Exception {
        screen.chatWithHim("+15550002001", "+15550002002");
        ChatActivity room = screen.openFromChatList("hello");
        assertTrue("the banner shows", room.findViewById(R.id.follow_banner).isShown());
        room.findViewById(R.id.follow_banner).performClick();
        assertEquals(room.getString(R.string.user_followed), ChatRoomScreen.await(ShadowToast::getTextOfLatestToast));
        String follows = screen.get("users/" + screen.me + "/follows/").toString();
        assertTrue(follows, follows.contains("\"id\":" + screen.server.userIdOf(screen.him)));
    }
}
