package com.cysavik.ui.overlay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.TestDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPageFragment;
import com.cysavik.util.ids.StickerCache2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import ffmpeg.wrapper.FFmpegWrapper;
import ffmpeg.wrapper.FileUtils;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StickerOverlayActivityTest {

    /** Opened as the photo step opens it (its photo in the shared temp file, no extras); waits for the ffmpeg load. */
    private static StickerOverlayActivity open(boolean withFfmpeg) throws Exception {
        CysavikApp app = CysavikApp.getInstance();
        FFmpegWrapper.release(); // the wrapper is one for the JVM: drop the one an earlier test's app made
        if (withFfmpeg) {
            // the device binary the wrapper loads (it only checks that it is there and runs)
            File ffmpeg = new File(FileUtils.getFFmpeg(app));
            try (FileOutputStream out = new FileOutputStream(ffmpeg)) {
                out.write("#!/bin/sh\nexit 1\n".getBytes());
            }
            assertTrue(ffmpeg.setExecutable(true));
        }
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(MediaStorage.getTempImageFile())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StickerOverlayActivity activity = Robolectric.buildActivity(StickerOverlayActivity.class,
                new Intent(app, StickerOverlayActivity.class)).setup().get();
        AsyncTask<?, ?, ?> load = FFmpegWrapper.getInstance(app).loadTask;
        for (int i = 0; i < 200 && load.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(StickerOverlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** Job 33: with ffmpeg loaded the maker shows the photo's sticker step; Next goes to the audio step, back returns to stickers. */
    @Test
    public void stickerStepLeadsToTheAudioStepAndBack() throws Exception {
        StickerOverlayActivity activity = open(true);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.add_sticker), title(activity));
        activity.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getAudioFragment());
        assertEquals(activity.getString(R.string.add_audio), title(activity));
        assertEquals(activity.getString(R.string.skip_audio), activity.nextButton.getText().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getAudioFragment());
        assertEquals(activity.getString(R.string.add_sticker), title(activity));
        // the video step closing (1001) closes the maker with 1001
        activity.onActivityResult(1001, 1001, null);
        assertTrue(activity.isFinishing());
        assertEquals(1001, shadowOf(activity).getResultCode());
    }

    /** Job 33: a sticker tapped in the maker's sticker panel goes on the photo and enables Next; the audio step's Next hands it on to the video step. */
    @Test
    public void stickerChosenInThePanelIsPlacedAndHandedToTheVideoStep() throws Exception {
        TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        long pack = server.addStickerPack("Overlay", "sticker_happy");
        String token = server.signInByPhone("+15550003301");
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(server.userIdOf(token));
        new StickerSyncTask((byte) 0).run();
        StickerCache2.CacheManager.getInstance().markDownloaded(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));

        StickerOverlayActivity activity = open(true);
        layout(activity);
        ChatStickersFragment panel = (ChatStickersFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.bottom_container);
        assertEquals(Long.valueOf(pack), panel.getSelectedPack().getId());
        ViewPager pager = ((StickerPageFragment) panel.getPagerFragment()).getView().findViewById(R.id.pager);
        GridView grid = pager.getChildAt(0).findViewById(R.id.gridView);
        assertFalse(activity.nextButton.isEnabled());
        grid.getChildAt(0).findViewById(R.id.sticker_preview).performClick();
        layout(activity);

        DragStickerFragment photo = activity.getRecordFragment();
        assertEquals(1, photo.stickers.size());
        assertEquals("sticker_happy", photo.getFirstStickerData().getName());
        assertTrue(photo.getFirstStickerWidth() > 0);
        assertTrue(activity.nextButton.isEnabled());
        activity.nextButton.performClick(); // to the audio step
        layout(activity);
        activity.nextButton.performClick(); // skip audio
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenerateVideoActivity.class.getName(), next.getComponent().getClassName());
        // a request is made only for a placed sticker of some width
        assertNotNull(next.getParcelableExtra("request"));
    }

    private static void layout(StickerOverlayActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Without the ffmpeg binary the maker can't make a video and closes. */
    @Test
    public void withoutFfmpegTheMakerCloses() throws Exception {
        assertTrue(open(false).isFinishing());
    }
}
