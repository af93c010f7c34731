package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.AppStartTest;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.ui.activity.ActivityVideoTrim;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * A video taken with the camera app that the room's camera options open passes its check
 * and the trim screen, and the part picked there with the handles, as the frames under them show it, goes. Alone in its class: the media folders are fixed
 * when first used, and this test's data folder must be the one they point at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomVideoTrimTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    @Test
    public void videoFromTheCameraAppIsTrimmedAndSent() throws Exception {
        screen.chatWithHim("+15550005901", "+15550005902");
        ChatActivity activity = screen.openFromChatList("hello");
        ShadowActivity.IntentForResult camera = ChatRoomScreen.cameraOption(activity, 1, "android.media.action.VIDEO_CAPTURE");
        // the camera app writes a 4 s square clip where the intent's output points; Robolectric
        // can't decode it, so its metadata and frames are registered for the path
        Uri output = camera.intent.getParcelableExtra("output");
        File clip = new File(MediaStorage.VIDEO_DIR, output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // frames at the start and in the middle (the platform's thumbnail is taken there)
        for (long time : new long[]{0, 2_000_000}) {
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), time, Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the checked clip opens the trim screen, whose whole-clip selection comes back
        // (the chat list's start of this room is still on record, under the newest start)
        ShadowActivity.IntentForResult trim = ChatRoomScreen.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return ActivityVideoTrim.class.getName().equals(next.intent.getComponent().getClassName()) ? next : null;
        });
        assertNotNull("trim screen opened (toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")", trim);
        ActivityVideoTrim trimScreen = Robolectric.buildActivity(ActivityVideoTrim.class, trim.intent).setup().get();
        for (int i = 0; i < 200 && trimScreen.findViewById(R.id.ui_video_trim_wait_layout).getVisibility() != android.view.View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.view.View seekBar = ((android.view.ViewGroup) trimScreen.findViewById(R.id.ui_video_trim_seekbar_placeholder)).getChildAt(0);
        assertTrue("the seek bar and the frames under it show", seekBar.isShown() && seekBar.getHeight() > 0
                && trimScreen.findViewById(R.id.ui_video_trim_list).getHeight() > 0);
        // the screen is drawn; the user drags the start handle a quarter of a frame into the clip
        AppStartTest.show("video-trim", trimScreen);
        seekBar.draw(new android.graphics.Canvas(Bitmap.createBitmap(seekBar.getWidth(), seekBar.getHeight(), Bitmap.Config.ARGB_8888)));
        com.cysavik.ui.view.RangeSeekBar<?> bar = (com.cysavik.ui.view.RangeSeekBar<?>) seekBar;
        android.support.v7.widget.RecyclerView strip = trimScreen.findViewById(R.id.ui_video_trim_list);
        int[] barAt = new int[2];
        seekBar.getLocationInWindow(barAt);
        float x = barAt[0] + bar.getFirstSticker();
        drag(seekBar, x, x + strip.getChildAt(1).getWidth() / 4f, barAt[1] + seekBar.getHeight() / 2f);
        long shownStart = timeUnder(strip, barAt[0] + bar.getFirstSticker());
        long shownEnd = timeUnder(strip, barAt[0] + bar.getLastSticker());
        assertTrue(shownStart + " ms", shownStart > 500);
        ChatRoomScreen.tap(trimScreen.findViewById(R.id.ui_video_trim_button_done));
        android.content.Intent trimmed = shadowOf(trimScreen).getResultIntent();
        assertEquals(256, trimmed.getIntExtra("RESULT_CODE_TRIMMING_ACTIVITY", 0));
        // the part sent is the one the frames under the handles show
        assertEquals(shownStart, trimmed.getLongExtra("START_TIME", -1), 30);
        assertEquals(shownEnd, trimmed.getLongExtra("END_TIME", -1), 30);
        shadowOf(activity).receiveResult(trim.intent, Activity.RESULT_OK, trimmed);
        // the trimmed part, between the trim screen's bounds, is handed to the transcoder; its row
        // shows once its chat thumbnail is made (the transcoder here hands back only 720x720 clips,
        // whose thumbnail the check can't get in this JVM; nor can it scale the small one)
        android.util.Pair<Long, Long> bounds = com.cysavik.util.video.VideoTranscoder.TranscoderHolder.getInstance().cropRanges.get(clip.getPath().hashCode());
        assertEquals(Long.valueOf(trimmed.getLongExtra("START_TIME", -1)), bounds.first);
        assertEquals(Long.valueOf(trimmed.getLongExtra("END_TIME", -1)), bounds.second);
        assertNotNull("my video shows", ChatRoomScreen.await(() -> ChatRoomScreen.rows(activity, "loaded_video", true).stream().findFirst().orElse(null)));
        List<Message> items = activity.getChatFragment().messageLoader.getMessageList().items;
        Message sent = items.get(items.size() - 1);
        assertEquals("loaded_video", sent.getType());
        assertEquals(clip.getPath(), sent.getNotSafeVideo().getOriginal_path());
        assertEquals(trimmed.getDoubleExtra("DURATION", 0), sent.getNotSafeVideo().getDuration(), 0.001);
        assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(com.cysavik.util.chat.ChatMessages.thumbnailFileName(clip.getPath())).exists());
    }

    /** A finger put down at x on the view, moved to x2 and lifted there. */
    private static void drag(android.view.View view, float x, float x2, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        float[][] path = {{android.view.MotionEvent.ACTION_DOWN, x}, {android.view.MotionEvent.ACTION_MOVE, x2}, {android.view.MotionEvent.ACTION_UP, x2}};
        for (float[] step : path) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, (int) step[0], step[1], y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clip time that the frame lying under this x of the window shows there. */
    private static long timeUnder(android.support.v7.widget.RecyclerView strip, float x) {
        int[] at = new int[2];
        for (int i = 0; i < strip.getChildCount(); i++) {
            android.view.View frame = strip.getChildAt(i);
            frame.getLocationInWindow(at);
            long start = (Long) frame.getTag(R.id.id_video_time_start);
            if (start >= 0 && x >= at[0] && x <= at[0] + frame.getWidth()) {
                float scale = (Float) frame.getTag(R.id.id_video_scaled_ratio);
                float videoWidth = frame.getWidth() * (scale == 0 ? 1 : scale); // a last part frame holds video over that part
                return start + Math.round((x - at[0]) / videoWidth * ((Long) frame.getTag(R.id.id_video_time_end) - start));
            }
        }
        throw new AssertionError("no frame under x " + x);
    }
}
