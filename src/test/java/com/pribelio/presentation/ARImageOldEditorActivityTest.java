package com.pribelio.presentation;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.snapbutton.SnaapRecordBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The old image and video editors (one host, BaseEditorActivity, in image or video mode). */
@RunWith(RobolectricTestRunner.class)
public class ARImageOldEditorActivityTest {

    private static <T extends BaseEditorActivity> T open(Class<T> type) {
        shadowOf(CysavikApp.getInstance()).grantPermissions(BaseEditorActivity.REQUIRED_PERMISSIONS);
        T editor = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The cropped photo (87237) shows in the image editor and enables Next; sharing's 360 closes the editor with 360. */
    @Test
    public void croppedPhotoShowsAndSharingClosesTheEditor() throws Exception {
        File photo = new File(CysavikApp.getInstance().getCacheDir(), "cropped.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ARImageOldEditorActivity editor = open(ARImageOldEditorActivity.class);
        View next = editor.findViewById(R.id.editor_next);
        assertFalse(next.isEnabled());
        editor.onActivityResult(300, 87237, new Intent().putExtra("image-path", Uri.fromFile(photo)));
        assertTrue(next.isEnabled());
        assertNotNull(((ImageView) editor.findViewById(R.id.photo)).getDrawable());
        editor.onActivityResult(300, 360, null);
        assertTrue(editor.isFinishing());
        assertEquals(360, shadowOf(editor).getResultCode());
    }

    /** A crop result without a readable image leaves the editor as it was and says so. */
    @Test
    public void unreadableCropResultIsRefused() {
        ARImageOldEditorActivity editor = open(ARImageOldEditorActivity.class);
        editor.onActivityResult(300, 87237, new Intent());
        assertEquals(editor.getString(R.string.load_image_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.findViewById(R.id.editor_next).isEnabled());
    }

    /** After a shot in the image editor, leaving it is clean. */
    @Test
    public void imageEditorIsLeftAfterAShot() {
        shadowOf(CysavikApp.getInstance()).grantPermissions(BaseEditorActivity.REQUIRED_PERMISSIONS);
        ActivityController<ARImageOldEditorActivity> editor = Robolectric.buildActivity(ARImageOldEditorActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        editor.get().findViewById(R.id.record_btn).performClick(); // the shot
        shadowOf(Looper.getMainLooper()).idle();
        editor.pause().stop().destroy();
    }

    /** Video editor: after its one-time intro, record switches the label to stop, and a second tap ends the clip. */
    @Test
    public void videoEditorRecordsAfterItsIntro() {
        ARVideoOldEditorActivity editor = open(ARVideoOldEditorActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView label = editor.findViewById(R.id.another_clip_text);
        assertEquals(editor.getString(R.string.prerecording_bot), label.getText().toString());
        SnaapRecordBtn record = editor.findViewById(R.id.record_btn);
        record.performClick();
        assertTrue(record.recording);
        assertEquals(editor.getString(R.string.prerecording_stop), label.getText().toString());
        record.performClick();
        assertFalse(record.recording);
        assertEquals(editor.getString(R.string.prerecording_bot), label.getText().toString());
    }
}
