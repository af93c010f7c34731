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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import ffmpeg.wrapper.FFmpegWrapper;
import ffmpeg.wrapper.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class StickerOverlayActivityTest {

    /** Opened as the photo step opens it (its photo in the shared temp file, no extras); waits for the ffmpeg load. */
    static StickerOverlayActivity open(boolean withFfmpeg) throws Exception {
        CysavikApp app = CysavikApp.getInstance();
        FFmpegWrapper.release(); // the wrapper is one for the JVM: drop the one an earlier test's app made
        if (withFfmpeg) {
            installFfmpeg();
        }
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(MediaStorage.getTempImageFile())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return loaded(new Intent(app, StickerOverlayActivity.class));
    }

    /** The device binary the wrapper loads; run, it reports a frame and writes its last argument (the output) from its second (the watermarked photo). */
    static void installFfmpeg() throws Exception {
        File ffmpeg = new File(FileUtils.getFFmpeg(CysavikApp.getInstance()));
        try (FileOutputStream out = new FileOutputStream(ffmpeg)) {
            out.write("#!/bin/sh\nfor a; do o=$a; done\necho frame=1\ncp \"$2\" \"$o\"\n".getBytes());
        }
        assertTrue(ffmpeg.setExecutable(true));
    }

    /** Opens the maker's sticker step with the given intent and waits for the ffmpeg load. */
    static StickerOverlayActivity loaded(Intent intent) throws Exception {
        CysavikApp app = CysavikApp.getInstance();
        StickerOverlayActivity activity = Robolectric.buildActivity(StickerOverlayActivity.class, intent).setup().get();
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

    /** With ffmpeg loaded the maker shows the photo's sticker step; Next goes to the audio step, back returns to stickers. */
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

    /** Audio recorded in the audio step still goes into the video after the screen is restored from its saved state. */
    @Test
    public void recordedAudioOutlivesARestore() throws Exception {
        StickerOverlayActivity activity = open(true);
        activity.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onAudioSaved(new ChatAudio(-1L, "/rec_1.mp4", "1", 3)); // the recorder's callback
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved); // as the system saves it before the process goes
        StickerOverlayActivity restored = Robolectric.buildActivity(StickerOverlayActivity.class, activity.getIntent()).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.next), restored.nextButton.getText().toString());
        assertEquals("/rec_1.mp4", restored.recordedAudio.getFile_url());
    }

    /** Lets the window lay itself out at the screen's size. */
    static void layout(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Without the ffmpeg binary the maker can't make a video and closes. */
    @Test
    public void withoutFfmpegTheMakerCloses() throws Exception {
        assertTrue(open(false).isFinishing());
    }
}
