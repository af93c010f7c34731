package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.R;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen;
import com.cysavik.ui.view.sticker.StorePreviewAndStickerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The sticker store reached from a chat room, alone in its class: the chat list's memory outlives a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPackDownloadTest {

    /**
     * From a chat's sticker panel the store opens; a gallery row opens its pack
     * page, one cell a sticker drawing its preview; Download fetches the pack's frames through to
     * its end, and the chat's panel shows the pack with its stickers ready.
     */
    @Test
    public void aPackDownloadedFromTheStoreShowsOnItsPageAndInThePanel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatRoomScreen screen = new ChatRoomScreen();
        screen.chatWithHim("+15550000633", "+15550000634");
        long pack = screen.server.addStickerPack("Page pack", "sticker_page_one", "sticker_page_two", "sticker_page_three");
        ChatActivity room = screen.openFromChatList("hello");
        room.getChatFragment().stickerButton.performClick();
        StickerPanelScreen.layout(room);
        // the panel's Store button reads Store and opens the store
        ViewGroup storeButton = StickerPanelScreen.panel(room).getView().findViewById(R.id.store_container);
        TextView word = (TextView) storeButton.getChildAt(0);
        assertTrue(word.isShown() && word.getWidth() > 0 && room.getString(R.string.sticker_panel_store).contentEquals(word.getText()));
        ChatRoomScreen.tap(word);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(room).getNextStartedActivity()).setup().visible().get();
        screen.room.pause().stop();

        RecyclerView rows = store.findViewById(R.id.store_list);
        View row = ChatRoomScreen.await(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = rows.getChildAt(i).findViewById(R.id.pack_name);
                if ("Page pack".contentEquals(name.getText())) return rows.getChildAt(i);
            }
            return null;
        });
        row.performClick();
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals(StickerPackActivity.class.getName(), page.getComponent().getClassName());
        StickerPackActivity activity = Robolectric.buildActivity(StickerPackActivity.class, page).setup().visible().get();
        RecyclerView stickers = activity.findViewById(R.id.sticker_previews_list);
        assertNotNull(ChatRoomScreen.await(() -> stickers.getChildCount() == 3));
        // each cell draws its sticker's preview picture
        for (int i = 0; i < 3; i++) {
            StorePreviewAndStickerView cell = ((ViewGroup) stickers.getChildAt(i)).findViewById(R.id.sticker_and_preview);
            String preview = cell.getCurrentSticker().getPreview() + "_";
            assertNotNull(preview, ChatRoomScreen.await(() -> ((ImageView) cell.findViewById(R.id.sticker_preview)).getDrawable() != null
                    && ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(preview))));
        }

        // Robolectric binds services only when told to: the client the app made at its start has
        // none, so the page gets one made as AppModule makes it, bound to the real DownloadService
        System.setProperty("robolectric.bindRealServices", "true");
        activity.downloadManager = new DownloadClient(RuntimeEnvironment.getApplication());
        TextView download = activity.findViewById(R.id.download);
        download.performClick();
        assertNotNull("downloaded", ChatRoomScreen.await(() -> activity.getString(R.string.sticker_pack_downloaded).contentEquals(download.getText())));
        System.clearProperty("robolectric.bindRealServices");
        for (int i = 0; i < 3; i++) {
            StorePreviewAndStickerView cell = ((ViewGroup) stickers.getChildAt(i)).findViewById(R.id.sticker_and_preview);
            assertTrue(cell.getCurrentSticker().getStruct().isIntegrity());
        }

        // back in the chat, the panel shows the pack with its stickers
        activity.finish();
        store.finish();
        screen.room.restart().resume();
        StickerPanelScreen.layout(room);
        StickerPanelScreen.choosePack(room, pack);
        for (int i = 0; i < 3; i++) assertTrue(StickerPanelScreen.cell(room, i).getSticker().isIntegrityWeak());
    }
}
