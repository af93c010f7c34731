package com.cysavik.ui.overlay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.overlay.camera.ImageOverlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCaptureActivityTest {

    private static ImageCaptureActivity open() {
        ImageCaptureActivity activity = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The sticker-video maker starts on picking a photo from the gallery; Next with no photo picked stays. */
    @Test
    public void startsInGalleryMode() {
        ImageCaptureActivity activity = open();
        assertTrue(activity.findViewById(R.id.button_gallery).isSelected());
        assertEquals(activity.getString(R.string.overlay_title_gallery), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(ImageOverlayFragment.class.getName()) instanceof ImageOverlayFragment);
        StickerOverlayActivityTest.layout(activity);
        activity.findViewById(R.id.action).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Without the camera permission the camera button, tapped where its word shows, does not switch to the camera; when the next step ends (1001) the maker closes. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void cameraNeedsPermissionAndTheChainClosesTogether() {
        ImageCaptureActivity activity = open();
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(activity.findViewById(R.id.button_camera), R.drawable.selector_camera_button);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.button_camera));
        assertFalse(activity.findViewById(R.id.button_camera).isSelected());
        activity.onActivityResult(1001, 0, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(1001, 1001, null);
        assertTrue(activity.isFinishing());
    }

    /** A media row whose file is gone is skipped, and the newest picture that is there still fills the crop. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theNewestPictureThereFillsTheCropPastAMissingOne() throws Exception {
        com.fenlelix.imagepicker.ui.GalleryActivityTest.Media.pictures.clear();
        Robolectric.setupContentProvider(com.fenlelix.imagepicker.ui.GalleryActivityTest.Media.class, android.provider.MediaStore.AUTHORITY);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        com.fenlelix.imagepicker.ui.GalleryActivityTest.Media.pictures.add("/sdcard/DCIM/gone.png");
        com.fenlelix.imagepicker.ui.GalleryActivityTest.pictures("Camera", 1);
        ImageCaptureActivity activity = open();
        ImageOverlayFragment crop = (ImageOverlayFragment) activity.getSupportFragmentManager().findFragmentByTag(ImageOverlayFragment.class.getName());
        assertTrue("the picture fills the crop", com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> crop.photoView.getDrawable() != null) != null);
    }
}
