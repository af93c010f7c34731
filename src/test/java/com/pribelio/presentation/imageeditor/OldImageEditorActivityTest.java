package com.pribelio.presentation.imageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.pribelio.presentation.ARImageOldEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OldImageEditorActivityTest {

    /**
     * Job 32: the image editor, opened by the photo editor's navigator with the photo and its sticker, takes Next
     * (progress on, Next held, the presenter waits for the recording to stop); the clip it saves goes to the
     * sharing screen, which shares it, and the sharing screen's 360 closes the editor with 360.
     */
    @Test
    public void savedClipGoesToSharingAnd360ClosesTheEditor() throws Exception {
        File cache = CysavikApp.getInstance().getCacheDir();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        OldImageEditorActivity.Request request = new OldImageEditorActivity.Request();
        request.path = new File(cache, "photo.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(request.path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        request.thumbnail = photo;
        request.sticker = new Sticker();
        request.sticker.setName("sticker_happy"); // one that ships with the app
        request.width = 200;

        ARImageOldEditorActivity host = Robolectric.buildActivity(ARImageOldEditorActivity.class).get();
        host.openImageEditor(request);
        ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(300, open.requestCode);
        OldImageEditorActivity editor = Robolectric.buildActivity(OldImageEditorActivity.class, open.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View next = editor.findViewById(R.id.editor_next);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the presenter's stop, 100 ms on
        assertEquals(View.VISIBLE, editor.findViewById(R.id.progress).getVisibility());
        assertFalse(next.isClickable());

        // The clip is recorded by the presenter's muxer (MediaCodec), started by VideoRecordingPresenter.prepare(),
        // a no-op in the first commit; from here on as its shareRecording goes on with a saved clip:
        File clip = new File(cache, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        editor.onVideoSaved(clip.getPath(), editor.getBitmap());
        assertTrue(next.isClickable());
        ShadowActivity.IntentForResult sharing = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SharingImageEditorActivity.class.getName(), sharing.intent.getComponent().getClassName());
        SharingImageEditorActivity share = Robolectric.buildActivity(SharingImageEditorActivity.class, sharing.intent).setup().get();
        share.findViewById(R.id.share_all).performClick();
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("clip.mp4"));
        share.findViewById(R.id.accept_sharing).performClick();
        assertEquals(360, shadowOf(share).getResultCode());

        shadowOf(editor).receiveResult(sharing.intent, 360, null);
        assertTrue(editor.isFinishing());
        assertEquals(360, shadowOf(editor).getResultCode());
    }
}
