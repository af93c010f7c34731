package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.app.CysavikApp;
import com.pribelio.presentation.ARImageOldEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageRectCropActivityTest {

    /** The crop screen as the image editor opens it for a photo picked from the gallery (request 11037). */
    private static Intent cropIntentOfTheEditor() throws Exception {
        File photo = new File(CysavikApp.getInstance().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(CysavikApp.getInstance()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ARImageOldEditorActivity editor = Robolectric.buildActivity(ARImageOldEditorActivity.class).setup().get();
        editor.onActivityResult(11037, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);
        return started.intent;
    }

    private static ImageRectCropActivity open(Intent intent) throws InterruptedException {
        ImageRectCropActivity activity = Robolectric.buildActivity(ImageRectCropActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && activity.photoView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Accepting the rectangle crop writes the cropped photo to the target and returns it (87237). */
    @Test
    public void acceptedCropIsSavedAndReturned() throws Exception {
        Intent intent = cropIntentOfTheEditor();
        Uri target = intent.getParcelableExtra("sdfsdfs34");
        ImageRectCropActivity activity = open(intent);
        activity.acceptButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(87237, shadowOf(activity).getResultCode());
        assertEquals(target, shadowOf(activity).getResultIntent().getParcelableExtra("image-path"));
        assertTrue(new File(target.getPath()).length() > 0);
    }

    /** Without a target to save to, accepting keeps the screen open and says so; back cancels. */
    @Test
    public void cropWithoutTargetStaysOpen() throws Exception {
        Intent intent = cropIntentOfTheEditor();
        intent.removeExtra("sdfsdfs34");
        ImageRectCropActivity activity = open(intent);
        activity.acceptButton.performClick();
        assertFalse(activity.isFinishing());
        assertEquals("Unable to save Image into your device.", ShadowToast.getTextOfLatestToast());
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
