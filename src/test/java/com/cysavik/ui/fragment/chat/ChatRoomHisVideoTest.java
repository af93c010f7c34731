package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.MediaPreviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomHisVideoTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    @After
    public void restore() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Job 58: a tap on his video's bubble downloads it, then opens the viewer on it, whose counter and buttons show and whose play opens the device's player on the file. */
    @Test
    public void hisVideoIsDownloadedThenOpened() throws Exception {
        screen.chatWithHim("+15550005811", "+15550005812");
        ChatActivity room = screen.openFromChatList("a video");
        // Robolectric binds services only when told to: the client the app made at its start has
        // none, so the room gets one made as AppModule makes it, bound to the real DownloadService
        System.setProperty("robolectric.bindRealServices", "true");
        room.getChatFragment().downloadClient = new com.cysavik.service.download.DownloadClient(room.getApplication());
        byte[] clip = new byte[4096];
        screen.heSendsFile("videos", "video", clip);
        List<View> rows = ChatRoomScreen.await(() -> {
            List<View> shown = ChatRoomScreen.rows(room, "loaded_video", false);
            return shown.isEmpty() ? null : shown;
        });
        assertNotNull("his video shows", rows);

        ChatRoomScreen.tap(rows.get(0).findViewById(R.id.image));
        Intent opened = ChatRoomScreen.started(room, MediaPreviewActivity.class);
        assertNotNull("the viewer opens once the video is in", opened);
        assertEquals("loaded_video", opened.getStringExtra("12esadcrth56fb"));
        Message video = null;
        for (Message m : room.getChatFragment().messageLoader.getMessageList().items) {
            if ("loaded_video".equals(m.getType())) video = m;
        }
        assertEquals((long) video.getInternalId(), opened.getLongExtra("wetqeqebd", 0));
        assertTrue(video.isMediaDownloaded());
        assertEquals(clip.length, new File(video.getLocal_path()).length());

        // a video player is installed
        android.content.ComponentName player = new android.content.ComponentName("player", "player.Player");
        shadowOf(room.getPackageManager()).addActivityIfNotPresent(player);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("video/*");
        shadowOf(room.getPackageManager()).addIntentFilterForActivity(player, filter);

        MediaPreviewActivity viewer = org.robolectric.Robolectric.buildActivity(MediaPreviewActivity.class, opened).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("viewer-video", viewer);
        assertEquals("1", ((android.widget.TextView) viewer.findViewById(R.id.current_item)).getText().toString());
        for (int id : new int[]{R.id.current_item, R.id.count_item, R.id.share_button, R.id.forward_button}) {
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue("shows: " + viewer.getResources().getResourceEntryName(id),
                    viewer.findViewById(id).isShown() && viewer.findViewById(id).getGlobalVisibleRect(shown) && !shown.isEmpty());
        }
        android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.view_pager);
        for (android.widget.ImageView button : new android.widget.ImageView[]{viewer.findViewById(R.id.share_button),
                viewer.findViewById(R.id.forward_button), pager.getChildAt(0).findViewById(R.id.play)}) {
            assertNotNull("a button shows its shape", button.getDrawable());
        }
        ChatRoomScreen.tap(pager.getChildAt(0).findViewById(R.id.play));
        Intent play = null;
        for (Intent next; (next = shadowOf(viewer).getNextStartedActivity()) != null; ) play = next;
        assertNotNull("play opens a player", play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content", play.getData().getScheme());
        assertTrue(play.getType(), play.getType().startsWith("video/"));
    }
}
