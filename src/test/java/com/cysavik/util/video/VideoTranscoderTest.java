package com.cysavik.util.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.constants.EditorUrls;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.ChatVideoDao;
import com.cysavik.model.Video.CheckResult;
import com.cysavik.model.Video.VideoTrimCheckType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoTranscoderTest {

    private ChatVideoDao videos;

    @Before
    public void setUp() {
        assertTrue(DelayedStartup.await()); // this test's databases are open
        videos = CacheDatabase2.getCallbacks().getChatVideoDao();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A recorded clip: a file with bytes, which the platform's retriever describes as 12 s of 1280x720 video. */
    private static File recorded(String name, boolean withBytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (withBytes) out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        for (String source : new String[]{file.getPath(), Uri.fromFile(file).toString()}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
            ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        }
        return file;
    }

    private static CheckResult check(Uri uri) throws InterruptedException {
        AtomicReference<CheckResult> result = new AtomicReference<>();
        VideoUtils.checkVideo(uri, (r, u) -> result.set(r));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private ChatVideo stored(String path, double duration) {
        ChatVideo video = new ChatVideo();
        video.setOriginal_path(path);
        video.setDuration(duration);
        videos.insert(video);
        return video;
    }

    @Test
    public void recordedVideoPassesTheCheckAndTheQueueMovesOnWhenItsTranscodeFails() throws Exception {
        File clip = recorded("clip.mp4", true);
        CheckResult result = check(Uri.fromFile(clip));
        assertTrue(result.isValid);
        assertTrue(result.isCompressed);
        assertTrue("a first frame was read", result.isLong);
        assertTrue(result.isShort);
        assertEquals(VideoTrimCheckType.NO_NEED, result.trimType);
        assertEquals(12000, result.startTime);
        assertEquals(1280, result.startIndex);
        assertEquals(720, result.endIndex);

        // the clip goes to the transcoder (this JVM has no codecs, so it fails there); an editor
        // clip queued behind it is used as it is once the queue moves on
        VideoTranscoder queue = VideoTranscoder.TranscoderHolder.getInstance();
        List<String> outcomes = new CopyOnWriteArrayList<>();
        ChatVideo recordedVideo = stored(clip.getPath(), 12.0);
        ChatVideo editorVideo = stored(EditorUrls.baseEditorUrl + "made.mp4", 5.0);
        queue.enqueue(new VideoTranscoder.TranscodeTask(recordedVideo,
                v -> outcomes.add("done " + v.getDecoded_path()), v -> outcomes.add("failed " + v.getOriginal_path())));
        queue.enqueue(new VideoTranscoder.TranscodeTask(editorVideo,
                v -> outcomes.add("done " + v.getDecoded_path()), v -> outcomes.add("failed " + v.getOriginal_path())));

        waitFor(() -> outcomes.size() == 2 && queue.taskQueue.isEmpty());
        assertEquals(Arrays.asList("failed " + clip.getPath(), "done " + editorVideo.getOriginal_path()), outcomes);
        assertNull(recordedVideo.getDecoded_path());
        try (Cursor row = videos.getDatabase().rawQuery("SELECT DECODED_PATH FROM " + ChatVideoDao.TABLENAME
                + " WHERE ID=?", new String[]{String.valueOf(editorVideo.getId())})) {
            assertTrue(row.moveToFirst());
            assertEquals("the stored row has the path", editorVideo.getOriginal_path(), row.getString(0));
        }
    }

    @Test
    public void copiesOfAnUploadedSourceAreReusedAndBrokenFilesFailTheCheck() throws Exception {
        File clip = recorded("again.mp4", true);
        ChatVideo uploaded = stored(clip.getPath(), 8.02);
        uploaded.setUid("video-uid-1");
        uploaded.setUrl("https://cdn.example/v/1.mp4");
        videos.update(uploaded);
        ChatVideo again = stored(clip.getPath(), 8.0); // same clip sent again: durations within 0.1 s
        List<ChatVideo> done = new CopyOnWriteArrayList<>();
        VideoTranscoder queue = VideoTranscoder.TranscoderHolder.getInstance();
        queue.enqueue(new VideoTranscoder.TranscodeTask(again, done::add, v -> { throw new AssertionError("failed"); }));
        assertEquals(1, done.size());
        assertEquals("video-uid-1", again.getUid());
        assertEquals("https://cdn.example/v/1.mp4", again.getUrl());
        assertEquals(clip.getPath(), again.getDecoded_path());
        assertTrue("nothing to transcode", queue.taskQueue.isEmpty());

        CheckResult empty = check(Uri.fromFile(recorded("empty.mp4", false)));
        assertTrue(empty.isValid);
        assertFalse(empty.isCompressed);
        assertEquals(0, empty.endTime);
        CheckResult missing = check(Uri.fromFile(new File(clip.getParentFile(), "gone.mp4")));
        assertFalse(missing.isValid);
    }
}
