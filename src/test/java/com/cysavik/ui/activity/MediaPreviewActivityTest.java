package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.cysavik.R;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The full-screen viewer pages through the chat's media of one kind, oldest first, and
 * plays a video that is not on the device from its address.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {

    private static final long CHAT = 5801L;

    /** Stores an own media message of the chat; a null file means its file is not on the device. */
    private static Message media(long internalId, String type, File file, long timestamp) {
        Message message = new Message(internalId);
        message.setId("m" + internalId);
        message.setType(type);
        message.setChat(CHAT);
        message.setIs_mine(true);
        message.setTimestamp(timestamp);
        message.setLocal_path(file == null ? null : file.getPath());
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(message);
        return message;
    }

    private static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private static MediaPreviewActivity open(long messageId, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPreviewActivity.class)
                .putExtra("rtjkdjhsfh", CHAT).putExtra("wetqeqebd", messageId).putExtra("12esadcrth56fb", type);
        MediaPreviewActivity activity = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void picturesOfTheChatArePagedFromTheOpenedOne() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        media(1, "loaded_image", file("a.jpg"), 1000);
        media(2, "loaded_image", null, 2000); // not on the device: left out
        media(3, "loaded_image", file("c.jpg"), 3000);
        media(4, "loaded_image", file("d.jpg"), 4000);
        media(5, "text", null, 5000);

        MediaPreviewActivity activity = open(3, "loaded_image");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", ((TextView) activity.findViewById(R.id.current_item)).getText().toString());

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", ((TextView) activity.findViewById(R.id.current_item)).getText().toString());
    }

    @Test
    public void aVideoNotOnTheDeviceIsPlayedFromItsAddress() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        ChatVideo video = new ChatVideo(5811L);
        video.setUrl("http://127.0.0.1:9/media/video/5811");
        CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(video);
        Message message = media(11, "loaded_video", null, 1000);
        message.setVideo(video);
        CacheDatabase2.getCallbacks().getMessageDao().update(message);
        // a video player is installed
        android.content.ComponentName player = new android.content.ComponentName("player", "player.Player");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            filter.addDataType("video/*");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);

        MediaPreviewActivity activity = open(11, "loaded_video");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        pager.getChildAt(0).findViewById(R.id.play).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(video.getUrl(), started.getData().toString());
    }
}
