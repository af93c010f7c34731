package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.SuggestionDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomSuggestionTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * Job 13: a stranger to whom the server suggested me opens a chat with me and writes; the room
     * I open from the chat list asks first, and my accept makes it a plain chat on the server.
     */
    @Test
    public void aSuggestionChatIsAcceptedFromTheRoom() throws Exception {
        screen.signInWithHim("+15550001301", "+15550001302");
        screen.chatId = screen.post("users/" + screen.me + "/chat/suggested/", new JsonObject()).get("id").getAsLong();
        ChatActivity room = screen.openFromChatList("hi, we were suggested");
        SuggestionDialog dialog = ChatRoomScreen.await(() -> room.getChatFragment().suggestionDialog);
        assertNotNull("suggestion dialog", dialog);
        assertTrue(dialog.isShowing());

        dialog.getContentView().findViewById(R.id.show).performClick();
        assertNotNull("accepted", ChatRoomScreen.await(() -> !dialog.isShowing()));
        assertTrue(screen.get("chats/" + screen.chatId + "/").get("inviter").isJsonNull());
        assertFalse(Chat.getChat(screen.chatId).isSuggestion());
    }
}
