package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen;
import com.cysavik.util.ids.StickerCache2;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomStickerTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Job 28: his sticker and the one I pick in the panel show in the room at the sticker's size. */
    @Test
    public void hisStickerAndMineShowAtTheStickersSize() throws Exception {
        screen.chatWithHim("+15550002801", "+15550002802");
        long pack = screen.server.addStickerPack("Faces", "sticker_hello", "sticker_laugh");
        ChatActivity room = screen.openFromChatList("a sticker");
        // the pack is synced and downloaded in the store, so the panel offers it
        new StickerSyncTask((byte) 0).run();
        StickerCache2.CacheManager.getInstance().markDownloaded(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        JsonObject sticker = new JsonObject();
        sticker.addProperty("sticker_id", screen.server.stickerIdsOf(pack).get(0));
        screen.heSends("sticker", sticker, null);
        View his = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", false).stream().findFirst().orElse(null));
        assertNotNull("his sticker shows", his);

        room.getChatFragment().stickerButton.performClick();
        StickerPanelScreen.idle();
        StickerPanelScreen.choosePack(room, pack);
        StickerPanelScreen.cell(room, 1).performClick();
        // back closes the panel
        room.onBackPressed();
        View mine = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", true).stream().findFirst().orElse(null));
        assertNotNull("my sticker shows", mine);
        int size = room.getResources().getDimensionPixelSize(R.dimen.message_sticker_size);
        for (View row : new View[]{his, mine}) {
            assertEquals(size, row.findViewById(R.id.lists_sticker_and_preview).getHeight());
        }
    }
}
