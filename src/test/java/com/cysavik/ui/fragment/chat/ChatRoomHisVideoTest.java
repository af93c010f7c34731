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

    /** Job 58: a tap on his video's bubble downloads it, then opens the viewer on it. */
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

        rows.get(0).findViewById(R.id.image).performClick();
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
    }
}
