package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.MessageDao;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomDeleteTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * A text of mine, selected with a long press and deleted with the selection bar's delete button
     * and the dialog's OK, leaves the server, the room and the phone's stored chat.
     */
    @Test
    public void myDeletedTextLeavesTheServerTheRoomAndTheStoredChat() throws Exception {
        screen.chatWithHim("+15550003311", "+15550003312");
        // my text, sent from another of my devices, reaches the room from the server
        String his = screen.him;
        screen.him = TinyDbWrap.getInstance().getAuthToken(false);
        screen.post("chats/" + screen.chatId + "/messages/text/", new JsonParser().parse("{\"text\": \"delete me\"}").getAsJsonObject());
        screen.him = his;
        ChatActivity room = screen.openFromChatList("hello");

        View row = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "delete me"));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        ChatRoomScreen.longPress(row);
        ChatRoomScreen.tap(room.getWindow().getDecorView().findViewById(R.id.delete));
        ChatRoomScreen.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue("it leaves the server", ChatRoomScreen.await(() -> {
            try {
                return !screen.serverMessages().toString().contains("delete me");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertTrue("it leaves the room", ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "delete me") == null));
        assertNull("it leaves the stored chat", CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(screen.chatId), MessageDao.Properties.Text.eq("delete me")).unique());
    }
}
