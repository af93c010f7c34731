package com.cysavik.ui.overlay.activity;

import static com.cysavik.ui.overlay.activity.StickerOverlayActivityTest.installFfmpeg;
import static com.cysavik.ui.overlay.activity.StickerOverlayActivityTest.layout;
import static com.cysavik.ui.overlay.activity.StickerOverlayActivityTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.TestDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.model.overlay.StickerOverlayWorker;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ffmpeg.wrapper.FFmpegWrapper;

/** The whole maker, alone in its JVM: the media folders it writes to are fixed at first use. */
@RunWith(RobolectricTestRunner.class)
public class GenerateVideoActivityTest {

    /**
     * Opened the first time, the maker shows its tip; a photo picked in the gallery's folders goes on to
     * the sticker step, where two stickers tapped where they show in the panel (the preset packs, nothing downloaded) go on the
     * photo; the audio step's Next hands them on to the video step, which makes the clip with ffmpeg and offers
     * it to share.
     */
    @Test
    public void pickedPhotoWithTwoStickersIsMadeIntoAVideoAndShared() throws Exception {
        TestDatabase.useThisTestsFile();
        TestServer.signIn("+15550003301");
        new StickerSyncTask((byte) 0).run();
        FFmpegWrapper.release(); // the wrapper is one for the JVM: drop the one an earlier test's app made
        installFfmpeg();

        ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        layout(capture);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PopupWindow tip = shadowOf(CysavikApp.getInstance()).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        tip.getContentView().findViewById(R.id.create).performClick();
        assertFalse(tip.isShowing());

        capture.findViewById(R.id.gallery_photo).performClick(); // the gallery's folders
        ShadowActivity.IntentForResult folders = shadowOf(capture).getNextStartedActivityForResult();
        File picked = new File(CysavikApp.getInstance().getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(capture).receiveResult(folders.intent, 210, new Intent().putExtra("sadfadfasdfsadf89sdf", Uri.fromFile(picked)));
        layout(capture);
        com.cysavik.app.AppStartTest.show("photo-step", capture);
        ChatRoomScreen.tap(capture.findViewById(R.id.action)); // Next
        ShadowActivity.IntentForResult stickerStep = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(StickerOverlayActivity.class.getName(), stickerStep.intent.getComponent().getClassName());

        StickerOverlayActivity activity = loaded(stickerStep.intent);
        layout(activity);
        ChatStickersFragment panel = (ChatStickersFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.bottom_container);
        assertTrue(panel.getSelectedPack().isPresetPack());
        ViewPager pager = ((StickerPageFragment) panel.getPagerFragment()).getView().findViewById(R.id.pager);
        GridView grid = pager.getChildAt(0).findViewById(R.id.gridView);
        assertFalse(activity.nextButton.isEnabled());
        ChatRoomScreen.tap(grid.getChildAt(0).findViewById(R.id.sticker_preview));
        Thread.sleep(350); // the user's next tap comes after the panel's 300 ms guard against a double tap
        ChatRoomScreen.tap(grid.getChildAt(1).findViewById(R.id.sticker_preview));
        layout(activity);

        DragStickerFragment onPhoto = activity.getRecordFragment();
        com.cysavik.app.AppStartTest.show("sticker-step", activity);
        assertEquals(2, onPhoto.stickers.size());
        // the stickers lie on the photo, where the user sees them
        android.graphics.Rect photoShown = new android.graphics.Rect();
        android.graphics.Rect stickerShown = new android.graphics.Rect();
        assertTrue(onPhoto.getView().findViewById(R.id.square_image).getGlobalVisibleRect(photoShown));
        assertTrue(onPhoto.stickers.get(0).getGlobalVisibleRect(stickerShown) && photoShown.contains(stickerShown));
        assertTrue(StickerPack.isPresetPack(onPhoto.getFirstStickerData().getGroup()));
        assertTrue(onPhoto.getFirstStickerWidth() > 0);
        assertTrue(activity.nextButton.isEnabled());
        ChatRoomScreen.tap(activity.nextButton); // to the audio step
        layout(activity);
        ChatRoomScreen.tap(activity.nextButton); // skip audio
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenerateVideoActivity.class.getName(), next.getComponent().getClassName());
        // a request is made only for a placed sticker of some width
        assertNotNull(next.getParcelableExtra("request"));

        GenerateVideoActivity video = Robolectric.buildActivity(GenerateVideoActivity.class, next).setup().get();
        View share = video.findViewById(R.id.share_all);
        assertEquals(video.videoPath != null, share.isEnabled()); // disabled while rendering (a fast render may be done)
        for (int i = 0; i < 800 && video.findViewById(R.id.done).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(video.isFinishing());
        assertTrue(video.videoPath, video.videoPath.startsWith(StickerOverlayWorker.CLIP_DIR) && new File(video.videoPath).length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("sticker-video-result", video);
        ChatRoomScreen.tap(share);
        Intent send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(new File(video.videoPath).getName()));
        ChatRoomScreen.tap(video.findViewById(R.id.done)); // done closes with 1001, which closes the maker
        assertEquals(1001, shadowOf(video).getResultCode());
    }
}
