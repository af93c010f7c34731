package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.MediaPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomPicturesTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * His two pictures (not yet in the image cache) show as bubbles; a tap
     * brings each, kept in the images folder while the settings' Save media is on; a tap on one
     * opens the viewer on it, which pages to the other; the chat's options count them. With the
     * settings' Save media off, the viewer's Save keeps the picture where share and delete find it,
     * and its Forward sends it to the chat picked.
     */
    @Test
    public void hisPicturesShowOpenTheViewerAndAreCounted() throws Exception {
        screen.chatWithHim("+15550005801", "+15550005802");
        ChatRoomScreen target = new ChatRoomScreen();
        target.him = screen.server.signInByPhone("+15550005803");
        target.chatId = com.cysavik.ui.fragment.ChatListFragmentTest.openChat(screen.me, target.him, "hello");
        ChatActivity room = screen.openFromChatList("two pictures");
        screen.heSendsFile("images", "image", ChatRoomScreen.png(64, 48));
        screen.heSendsFile("images", "image", ChatRoomScreen.png(48, 64));
        // each shows with its download offered; a tap brings it
        List<View> offered = ChatRoomScreen.await(() -> {
            List<View> rows = ChatRoomScreen.rows(room, "loaded_image", false);
            return rows.size() == 2 ? rows : null;
        });
        assertNotNull("his two pictures show", offered);
        // with the settings' Save media off the first one brought stays out of the images folder; on, the second goes in
        com.cysavik.pref.TinyDbWrap.TinyDbHolder.getInstance().putBoolean("iddqdiddqdiddqd", false);
        ChatRoomScreen.tap(offered.get(0).findViewById(R.id.image));
        assertNotNull(ChatRoomScreen.await(() -> ((ImageView) ChatRoomScreen.rows(room, "loaded_image", false).get(0).findViewById(R.id.image)).getDrawable()));
        com.cysavik.pref.TinyDbWrap.TinyDbHolder.getInstance().putBoolean("iddqdiddqdiddqd", true);
        ChatRoomScreen.tap(ChatRoomScreen.rows(room, "loaded_image", false).get(1).findViewById(R.id.image));
        List<View> pictures = ChatRoomScreen.await(() -> {
            List<View> rows = ChatRoomScreen.rows(room, "loaded_image", false);
            for (View row : rows) if (((ImageView) row.findViewById(R.id.image)).getDrawable() == null) return null;
            return rows.size() == 2 ? rows : null;
        });
        assertNotNull("his two pictures are brought", pictures);
        java.util.function.Function<View, java.io.File> kept = row -> new java.io.File(com.cysavik.api.storage.MediaStorage.IMAGE_DIR + "/" + room.getChatFragment().messagesAdapter
                .getMessage(((android.support.v7.widget.RecyclerView) room.findViewById(R.id.messages_list)).getChildAdapterPosition(row)).getSupportUrl().hashCode() + ".jpeg");
        assertNotNull("Save media on keeps the picture brought", ChatRoomScreen.await(() -> kept.apply(pictures.get(1)).length() > 0));
        org.junit.Assert.assertFalse("Save media off keeps none", kept.apply(pictures.get(0)).exists());

        pictures.get(0).findViewById(R.id.image).performClick();
        Intent opened = ChatRoomScreen.started(room, MediaPreviewActivity.class);
        MediaPreviewActivity viewer = Robolectric.buildActivity(MediaPreviewActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        int tapped = pager.getCurrentItem();
        assertEquals((long) opened.getLongExtra("wetqeqebd", -1), (long) room.getChatFragment().messagesAdapter
                .getMessage(((android.support.v7.widget.RecyclerView) room.findViewById(R.id.messages_list)).getChildAdapterPosition(pictures.get(0))).getInternalId());
        pager.setCurrentItem(1 - tapped);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(2 - tapped), ((TextView) viewer.findViewById(R.id.current_item)).getText().toString());
        // media are saved by themselves: no Save, nor its word
        View save = viewer.findViewById(R.id.save_photo_button);
        org.junit.Assert.assertFalse(((android.view.ViewGroup) save.getParent()).getChildAt(1).getGlobalVisibleRect(new android.graphics.Rect()));

        room.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        room.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) room.findViewById(R.id.media_count)).getText().toString());

        // with the switch off the viewer offers Save, which keeps the picture where share and delete look for it
        com.cysavik.pref.TinyDbWrap.TinyDbHolder.getInstance().putBoolean("iddqdiddqdiddqd", false);
        shadowOf(room.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer = Robolectric.buildActivity(MediaPreviewActivity.class, opened).setup().get();
        ChatRoomScreen.tap(viewer.findViewById(R.id.save_photo_button));
        com.cysavik.database2.Message picture = com.cysavik.cache.CacheDatabase2.getCallbacks().getMessageDao().load(opened.getLongExtra("wetqeqebd", -1));
        java.io.File saved = new java.io.File(com.cysavik.api.storage.MediaStorage.IMAGE_DIR + "/" + picture.getSupportUrl().hashCode() + ".jpeg");
        assertNotNull("Save keeps the picture", ChatRoomScreen.await(() -> saved.length() > 0));
        // its Forward sends it to the chat picked
        ChatRoomScreen.tap(viewer.findViewById(R.id.forward_button));
        screen.forwardTo(target, viewer, room);
        target.assertSent(picture.getId());
    }
}
