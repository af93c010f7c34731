package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.util.video.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoTrimTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A 12 s clip just recorded in the chat; the platform's retriever and player describe it. */
    private static File recorded() throws Exception {
        return recorded(12000);
    }

    /** A clip of this length, with a frame every 5 s. */
    private static File recorded(int durationMs) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        String source = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        for (long ms = 0; ms < durationMs; ms += 5000) {
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /** Opened as the chat opens it after a recording passed the video check. */
    private static ActivityVideoTrim open(File clip) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoTrim.class)
                .putExtra("drfvbgtyhnj", clip.getPath())
                .putExtra("78bv6n87v6bn876", "Record")
                .putExtra("12edsg6hfdsf3r4ghj", true);
        ActivityVideoTrim screen = Robolectric.buildActivity(ActivityVideoTrim.class, intent).setup().get();
        RecyclerView strip = screen.findViewById(R.id.ui_video_trim_list);
        waitFor(() -> strip.getAdapter() != null && screen.findViewById(R.id.ui_video_trim_wait_layout).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the strip's layout places the handles
        return screen;
    }

    @Test
    public void doneReturnsTheSelectedPartOfTheRecordedClip() throws Exception {
        File clip = recorded();
        ActivityVideoTrim screen = open(clip);
        RecyclerView strip = screen.findViewById(R.id.ui_video_trim_list);
        assertEquals("three 5 s frames between the two edge cells", 5, strip.getAdapter().getItemCount());
        assertTrue("the handles sit at the first frame's start and the clip's end",
                screen.rangeSeekBar.normalizedMin > 0 && screen.rangeSeekBar.normalizedMax > screen.rangeSeekBar.normalizedMin);

        screen.findViewById(R.id.ui_video_trim_button_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(256, result.getIntExtra("RESULT_CODE_TRIMMING_ACTIVITY", 0));
        assertEquals(Uri.parse(clip.getPath()), result.getParcelableExtra("URI_DESTINATION"));
        assertEquals(0L, result.getLongExtra("START_TIME", -1));
        assertEquals(12000L, result.getLongExtra("END_TIME", -1));
        assertEquals(12.0, result.getDoubleExtra("DURATION", 0), 0.001);
        assertEquals("Record", result.getStringExtra("78bv6n87v6bn876"));
    }

    /** A 40 s clip's frames are taken 20 s apart and each is labelled with its own time. */
    @Test
    public void frameTimesMatchTheirFrames() throws Exception {
        ActivityVideoTrim screen = open(recorded(40000));
        RecyclerView strip = screen.findViewById(R.id.ui_video_trim_list);
        assertEquals("two 20 s frames between the two edge cells", 4, strip.getAdapter().getItemCount());
        for (int position = 1; position <= 2; position++) {
            com.cysavik.ui.adapter.preview.VideoFrameViewHolder frame =
                    (com.cysavik.ui.adapter.preview.VideoFrameViewHolder) strip.findViewHolderForAdapterPosition(position);
            long startMs = (Long) frame.itemView.getTag(R.id.id_video_time_start);
            assertEquals((position - 1) * 20000L, startMs);
            assertEquals(com.cysavik.util.TimeFormatter.getInstance().getTimeFromSecond((int) (startMs / 1000)), frame.timeLabel.getText().toString());
        }
    }

    /** A decoding error while the clip plays stops it, and play starts it again. */
    @Test
    public void playbackErrorStopsAndPlayStartsAgain() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // as the device's player, a call in a wrong state throws
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        ActivityVideoTrim screen = open(recorded());
        // the surface the device's renderer gives the video view
        ((TextureView) screen.findViewById(R.id.ui_video_trim_video_output)).setSurfaceTexture(new SurfaceTexture(0));
        View play = screen.findViewById(R.id.ui_video_trim_button_start_stop_video);
        play.performClick();
        waitFor(() -> screen.isPlaying);

        players.get(players.size() - 1).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("stopped after the error", screen.isPlaying);

        play.performClick();
        waitFor(() -> screen.isPlaying);
    }

    @Test
    public void tooShortSelectionStaysBackDropsTheRecordingAndNoPathCloses() throws Exception {
        File clip = recorded();
        ActivityVideoTrim screen = open(clip);
        screen.rangeSeekBar.setNormalizedMaxValue(screen.rangeSeekBar.normalizedMin);
        screen.findViewById(R.id.ui_video_trim_button_done).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.video_is_too_short), ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        assertEquals(128, shadowOf(screen).getResultIntent().getIntExtra("RESULT_CODE_TRIMMING_ACTIVITY", 0));
        waitFor(() -> !clip.exists()); // a recording the user backs out of is deleted

        Intent noPath = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoTrim.class).putExtra("78bv6n87v6bn876", "Record");
        assertTrue(Robolectric.buildActivity(ActivityVideoTrim.class, noPath).create().get().isFinishing());

        // the frame step grows with the clip: 5 s under 20 s, doubling, at most 60 s
        assertEquals(5000, VideoUtils.calculateStep(12000));
        assertEquals(10000, VideoUtils.calculateStep(35000));
        assertEquals(60000, VideoUtils.calculateStep(600000));
    }
}
