package com.cysavik.ui.overlay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.overlay.StickerOverlayWorker;
import com.cysavik.profile.presentation.ui.ProfileVideoPostTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The video step's playback of a made clip; apart from GenerateVideoActivityTest, which must be alone in its JVM. */
@RunWith(RobolectricTestRunner.class)
public class GenerateVideoPlaybackTest {

    /** Left and opened again twice (the surface going with the window each time), the made video plays again. */
    @Test
    public void videoPlaysAgainAfterTheScreenIsLeftTwice() {
        String clip = new File(CysavikApp.getInstance().getCacheDir(), "clip.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { // a call in a wrong state fails the player, as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        Intent made = new Intent().putExtra("video_path", clip)
                .putExtra("request", new StickerOverlayWorker.OverlayRequest(null, null, 0, 0, 0, 0, null));
        ActivityController<GenerateVideoActivity> screen = Robolectric.buildActivity(GenerateVideoActivity.class, made).setup();
        SurfaceView surface = screen.get().findViewById(R.id.texture_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (int i = 0; i < 2; i++) {
            screen.pause().stop();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
            screen.restart().resume();
            assertTrue("return " + (i + 1), players.get(players.size() - 1).isPlaying()); // resumed before its new surface comes
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
    }

    /** Recreated (a configuration change) with the snapshot that the sticker step hands on as its background, the screen still offers the made video. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a recycled bitmap can't be copied, as on a device
    @Config(shadows = ProfileVideoPostTest.SurfaceViewWithSurface.class) // a device's surface holder has a Surface to release
    public void madeVideoIsStillOfferedAfterTheScreenIsRecreated() {
        String clip = new File(CysavikApp.getInstance().getCacheDir(), "clip.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent made = new Intent().putExtra("video_path", clip)
                .putExtra("request", new StickerOverlayWorker.OverlayRequest(null, null, 0, 0, 0, 0, null))
                .putExtra("background", Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888));
        ActivityController<GenerateVideoActivity> screen = Robolectric.buildActivity(GenerateVideoActivity.class, made).setup();
        screen.recreate();
        assertEquals(clip, screen.get().videoPath);
        assertTrue(screen.get().findViewById(R.id.share_all).isEnabled());
    }
}
