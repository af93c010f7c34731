package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.R;
import com.cysavik.util.CaptureMechanism;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

    private static ActivityController<PhotoCropActivity> open(long userId) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop-source.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCropActivity.class)
                .putExtra("sdf7s7df68s76df8", userId)
                .putExtra(CaptureMechanism.getPhotoUriKey(), Uri.fromFile(photo))
                .putExtra("s98df0s98df", 512);
        return Robolectric.buildActivity(PhotoCropActivity.class, intent).setup();
    }

    @Test
    public void decodedPhotoShowsAndEnablesAccept() throws Exception {
        PhotoCropActivity activity = open(42L).get();
        for (int i = 0; i < 400 && !activity.acceptButton.isClickable(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.acceptButton.isClickable());
        assertEquals(android.view.View.GONE, activity.progressView.getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.iv_photo)).getDrawable());
    }

    @Test
    public void backLeavesWithoutANewImage() throws Exception {
        PhotoCropActivity activity = open(-2L).get();
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.image_crop_back));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
