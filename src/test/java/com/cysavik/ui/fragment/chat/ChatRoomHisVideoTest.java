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

    /** A tap on his video's bubble downloads it, then opens the viewer on it, whose counter, info and buttons show apart, the buttons' words taking their taps, and whose play opens the device's player on the file. */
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
        // which also takes shared videos
        android.content.IntentFilter send = new android.content.IntentFilter(Intent.ACTION_SEND, "video/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(room.getPackageManager()).addIntentFilterForActivity(player, send);
        // media aren't saved by themselves (the settings' switch is off), so the viewer offers Save
        com.cysavik.pref.TinyDbWrap.TinyDbHolder.getInstance().putBoolean("iddqdiddqdiddqd", false);
        shadowOf(room.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MediaPreviewActivity viewer = org.robolectric.Robolectric.buildActivity(MediaPreviewActivity.class, opened).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("viewer-video", viewer);
        assertEquals("1", ((android.widget.TextView) viewer.findViewById(R.id.current_item)).getText().toString());
        for (int id : new int[]{R.id.current_item, R.id.count_item, R.id.save_photo_button, R.id.share_button, R.id.forward_button}) {
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue("shows: " + viewer.getResources().getResourceEntryName(id),
                    viewer.findViewById(id).isShown() && viewer.findViewById(id).getGlobalVisibleRect(shown) && !shown.isEmpty());
        }
        android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.view_pager);
        for (android.widget.ImageView button : new android.widget.ImageView[]{viewer.findViewById(R.id.share_button),
                viewer.findViewById(R.id.forward_button), pager.getChildAt(0).findViewById(R.id.play)}) {
            assertNotNull("a button shows its shape", button.getDrawable());
        }
        // his name and the time read whole above the buttons, which read what they do and take a tap on their words
        android.widget.TextView info = viewer.findViewById(R.id.info);
        android.graphics.Rect infoShown = new android.graphics.Rect();
        assertTrue(info.getText().length() > 0 && info.getGlobalVisibleRect(infoShown) && infoShown.width() == info.getWidth()
                && info.getLayout().getLineWidth(info.getLineCount() - 1) <= info.getWidth());
        String[] words = {viewer.getString(R.string.save), viewer.getString(R.string.share), viewer.getString(R.string.media_forward)};
        int[] ids = {R.id.save_photo_button, R.id.share_button, R.id.forward_button};
        for (int i = 0; i < ids.length; i++) {
            View button = viewer.findViewById(ids[i]);
            android.graphics.Rect shown = new android.graphics.Rect();
            button.getGlobalVisibleRect(shown);
            assertTrue("apart from the info: " + words[i], !android.graphics.Rect.intersects(infoShown, shown));
            android.widget.TextView word = (android.widget.TextView) ((android.view.ViewGroup) button.getParent()).getChildAt(1);
            assertEquals(words[i], word.getText().toString());
            assertEquals(1, word.getLineCount());
            tapText(word);
        }
        // his video has no picture at a support url, so no save task is posted and no success toast shows
        org.junit.Assert.assertNotEquals(viewer.getString(R.string.save_media_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent next; (next = shadowOf(viewer).getNextStartedActivity()) != null; ) started.add(next.getAction() + " " + next.getComponent());
        assertTrue("share and forward open theirs: " + started, started.contains(Intent.ACTION_CHOOSER + " null")
                && started.contains("null " + new android.content.ComponentName(viewer, com.cysavik.ui.activity.ForwardMessageActivity.class)));

        android.widget.TextView playWord = (android.widget.TextView) ((android.view.ViewGroup) pager.getChildAt(0).findViewById(R.id.play).getParent()).getChildAt(1);
        assertEquals(viewer.getString(R.string.play_label), playWord.getText().toString());
        ChatRoomScreen.tap(playWord);
        Intent play = null;
        for (Intent next; (next = shadowOf(viewer).getNextStartedActivity()) != null; ) play = next;
        assertNotNull("play opens a player", play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content", play.getData().getScheme());
        assertTrue(play.getType(), play.getType().startsWith("video/"));
    }

    /** Taps the middle of a text view's words where they show, as a finger does. */
    private static void tapText(android.widget.TextView word) {
        int[] at = new int[2];
        word.getLocationInWindow(at);
        android.text.Layout lines = word.getLayout();
        float x = at[0] + word.getTotalPaddingLeft() + (lines.getLineLeft(0) + lines.getLineRight(0)) / 2;
        float y = at[1] + word.getTotalPaddingTop() + (lines.getLineTop(0) + lines.getLineBottom(0)) / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            word.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
