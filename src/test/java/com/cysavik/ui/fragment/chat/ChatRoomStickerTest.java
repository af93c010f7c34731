package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.attachments.stickers.StickerAttachmentFragment;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen;
import com.cysavik.ui.view.sticker.SearchPreviewAndStickerView;
import com.cysavik.database2.Sticker;
import com.cysavik.util.ids.StickerPackCache;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomStickerTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * His sticker shows at the sticker's size; the panel shows its stickers on its
     * first opening and sends the one tapped; its search shows a typed tag's sticker, which a tap
     * sends; once the search is cancelled, and once a long press's overlay closes, the room shows its messages and
     * sends a text typed in its input; the overlay's Comment and Voice show their words beside its sticker, and a
     * comment typed in its field goes out by its Send. (One test: the chat list's memory outlives a test, so the room opens once in a class.)
     */
    @Test
    public void hisStickerThePanelAndItsSearchShowAndTheirPicksSend() throws Exception {
        screen.chatWithHim("+15550002801", "+15550002802");
        long pack = screen.server.addStickerPack("Faces", "sticker_hello", "sticker_laugh", "sticker_cool");
        long cool = screen.server.stickerIdsOf(pack).get(2);
        screen.server.addStickerCategory("Greetings", screen.server.addStickerTag("cool", cool));
        screen.server.addStickerCategory("Fun", screen.server.addStickerTag("laugh", screen.server.stickerIdsOf(pack).get(1)));
        ChatActivity room = screen.openFromChatList("a sticker");
        // the pack is synced and downloaded in the store, so the panel offers it
        new StickerSyncTask((byte) 0).run();
        StickerPackCache.CacheManager.getInstance().markDownloaded(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        JsonObject sticker = new JsonObject();
        sticker.addProperty("sticker_id", screen.server.stickerIdsOf(pack).get(0));
        screen.heSends("sticker", sticker, null);
        View his = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", false).stream().findFirst().orElse(null));
        assertNotNull("his sticker shows", his);

        ChatRoomScreen.tap(room.getChatFragment().stickerButton);
        StickerPanelScreen.idle();
        // on the panel's first opening its page's stickers show
        com.cysavik.app.AppStartTest.show("sticker-panel-first-opening", room);
        android.graphics.Rect shown = new android.graphics.Rect();
        View first = StickerPanelScreen.cell(room, 0);
        assertTrue("a sticker shows: " + first.getWidth() + "x" + first.getHeight(), first.getGlobalVisibleRect(shown) && shown.height() > 0);
        StickerPanelScreen.tapPack(room, pack);
        // my pack shows its icon in the strip
        RecyclerView strip = StickerPanelScreen.panel(room).getView().findViewById(R.id.stickers_pack_list);
        assertNotNull("my pack shows its icon", ChatRoomScreen.await(() -> {
            android.widget.ImageView icon = (android.widget.ImageView) ((android.view.ViewGroup) strip
                    .findViewHolderForAdapterPosition(StickerPanelScreen.strip(room).indexOf(pack)).itemView).getChildAt(0);
            return icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && icon.getGlobalVisibleRect(shown) ? icon : null;
        }));
        int laugh = 0;
        while (!"sticker_laugh".equals(StickerPanelScreen.cell(room, laugh).getSticker().getName())) laugh++;
        ChatRoomScreen.tap(StickerPanelScreen.cell(room, laugh));
        screen.assertSent("sticker_laugh");

        searchAndSend(room, "cool", cool);
        screen.assertSent("sticker_cool");
        // Cancel closes the search and its panel: the room shows its messages and takes text again
        ChatRoomScreen.tap(room.findViewById(R.id.sticker_search_cancel));
        assertNotNull("the room's messages show", ChatRoomScreen.await(() -> !ChatRoomScreen.rows(room, "sticker", true).isEmpty()));
        com.cysavik.app.AppStartTest.show("after-search-cancel", room);
        screen.typeAndSend(room, "after the search");
        // a long press on a sticker opens its overlay; a tap on its empty space closes it, and the room takes text again
        ChatRoomScreen.tap(room.getChatFragment().stickerButton);
        StickerPanelScreen.tapPack(room, pack);
        ChatRoomScreen.longPress(StickerPanelScreen.cell(room, laugh));
        View overlay = ChatRoomScreen.await(() -> room.getAttachmentsFragment() != null ? room.getAttachmentsFragment().rootView : null);
        assertNotNull("the overlay opens", overlay);
        ChatRoomScreen.tap(overlay);
        assertNotNull("the overlay closes", ChatRoomScreen.await(() -> room.getAttachmentsFragment() == null));
        screen.typeAndSend(room, "after the overlay");
        // back closes the panel
        room.onBackPressed();
        View mine = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", true).stream().findFirst().orElse(null));
        assertNotNull("my sticker shows", mine);
        int size = room.getResources().getDimensionPixelSize(R.dimen.message_sticker_size);
        for (View row : new View[]{his, mine}) {
            assertEquals(size, row.findViewById(R.id.lists_sticker_and_preview).getHeight());
        }
        // the overlay's Comment and Voice read their words beside the sticker; Comment opens a field whose Send sends the comment
        ChatRoomScreen.tap(room.getChatFragment().stickerButton);
        StickerPanelScreen.tapPack(room, pack);
        ChatRoomScreen.longPress(StickerPanelScreen.cell(room, laugh));
        StickerAttachmentFragment<?> again = ChatRoomScreen.await(room::getAttachmentsFragment);
        assertNotNull("the overlay opens again", again);
        for (int id : new int[]{R.id.comment_sticker, R.id.audio_sticker}) {
            TextView button = again.rootView.findViewById(id);
            assertNotNull("beside the sticker: " + button.getText(), ChatRoomScreen.await(() -> beside(button, again.stickerView)));
        }
        com.cysavik.app.AppStartTest.show("sticker-overlay-buttons", room);
        assertEquals(room.getString(R.string.special_sticker_type_comment), ((TextView) again.commentStickerButton).getText().toString());
        assertEquals(room.getString(R.string.special_sticker_type_audio), ((TextView) again.audioStickerButton).getText().toString());
        ChatRoomScreen.tap(again.commentStickerButton);
        TextView field = again.rootView.findViewById(R.id.comment_text);
        ChatRoomScreen.tap(field);
        field.setText("a laugh for you");
        TextView send = again.rootView.findViewById(R.id.send_comment);
        assertEquals(room.getString(R.string.send), send.getText().toString());
        com.cysavik.app.AppStartTest.show("sticker-overlay-comment", room);
        ChatRoomScreen.tap(send);
        screen.assertSent("a laugh for you");
        assertNotNull("the overlay closes", ChatRoomScreen.await(() -> room.getAttachmentsFragment() == null));
    }

    /** In the open panel: taps its search, types the tag in its field and taps the found sticker where it shows over the room's messages. */
    private static void searchAndSend(ChatActivity room, String tag, long stickerId) throws Exception {
        ChatRoomScreen.showsWord(StickerPanelScreen.packIcon(room, -1L), R.drawable.search_stickers);
        StickerPanelScreen.tapPack(room, -1L);
        RecyclerView results = ((android.support.v4.app.Fragment) StickerPanelScreen.panel(room).getPagerFragment()).getView().findViewById(R.id.search_list);
        // both of the server's categories show as rows before a word is typed
        assertNotNull("both categories show", ChatRoomScreen.await(() -> shown(results, "Greetings") && shown(results, "Fun")));
        com.cysavik.app.AppStartTest.show("sticker-search-categories", room);
        android.widget.EditText field = room.getChatFragment().stickerSearchView.searchEditText;
        ChatRoomScreen.tap(field);
        assertEquals("", field.getText().toString());
        assertEquals(room.getString(R.string.hint_search_value), String.valueOf(field.getHint()));
        field.setText(tag);
        View found = ChatRoomScreen.await(() -> result(results, stickerId));
        assertNotNull("the tag's sticker is found", found);
        com.cysavik.app.AppStartTest.show("sticker-search-results", room);
        ChatRoomScreen.tap(found);
    }

    /** Whether the button shows whole beside the sticker, level with it. */
    private static boolean beside(View button, View sticker) {
        android.graphics.Rect b = new android.graphics.Rect(), st = new android.graphics.Rect();
        return button.isShown() && button.getGlobalVisibleRect(b) && b.height() == button.getHeight() && sticker.getGlobalVisibleRect(st)
                && b.top >= st.top && b.bottom <= st.bottom && (b.left >= st.right || b.right <= st.left);
    }

    /** Whether a category row with this name shows on the screen. */
    private static boolean shown(RecyclerView results, String category) {
        android.graphics.Rect rect = new android.graphics.Rect();
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (row instanceof com.cysavik.ui.view.StickerCategoryView && category.equals(((com.cysavik.ui.view.StickerCategoryView) row).categoryName.getText().toString())
                    && row.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0) return true;
        }
        return false;
    }

    /** The search result that shows this sticker. */
    private static View result(RecyclerView results, long stickerId) {
        for (int i = 0; i < results.getChildCount(); i++) {
            View preview = results.getChildAt(i).findViewById(R.id.sticker_and_preview);
            Sticker shown = preview == null ? null : ((SearchPreviewAndStickerView) preview).getCurrentSticker();
            if (shown != null && Long.valueOf(stickerId).equals(shown.getServer_id())) return preview;
        }
        return null;
    }
}
