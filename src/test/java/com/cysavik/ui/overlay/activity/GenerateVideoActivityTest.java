package com.cysavik.ui.overlay.activity;

import static com.cysavik.ui.overlay.activity.StickerOverlayActivityTest.layout;
import static com.cysavik.ui.overlay.activity.StickerOverlayActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.cysavik.TestServer;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.TestDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.model.overlay.StickerOverlayWorker;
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

import stubserver.StubServer;

/** The whole maker, alone in its JVM: the media folders it writes to are fixed at first use. */
@RunWith(RobolectricTestRunner.class)
public class GenerateVideoActivityTest {

    /**
     * Job 33: a sticker tapped in the maker's sticker panel goes on the photo and enables Next; the audio step's
     * Next hands it on to the video step, which makes the clip with ffmpeg and offers it to share.
     */
    @Test
    public void stickerChosenInThePanelIsMadeIntoAVideoAndShared() throws Exception {
        TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        long pack = server.addStickerPack("Overlay", "sticker_happy");
        String token = TestServer.signIn("+15550003301");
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

        GenerateVideoActivity video = Robolectric.buildActivity(GenerateVideoActivity.class, next).setup().get();
        View share = video.findViewById(R.id.share_all);
        assertFalse(share.isEnabled()); // while rendering
        for (int i = 0; i < 400 && video.findViewById(R.id.done).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(video.isFinishing());
        assertTrue(video.videoPath, video.videoPath.startsWith(StickerOverlayWorker.CLIP_DIR) && new File(video.videoPath).length() > 0);
        share.performClick();
        Intent send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(new File(video.videoPath).getName()));
        video.findViewById(R.id.done).performClick(); // done closes with 1001, which closes the maker
        assertEquals(1001, shadowOf(video).getResultCode());
    }
}
