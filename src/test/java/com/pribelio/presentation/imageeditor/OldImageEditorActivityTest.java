package com.pribelio.presentation.imageeditor;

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
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.activity.ImageRectCropActivity;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.pribelio.presentation.onlineeditor.OnlineEditorFragment;
import com.pribelio.presentation.ARImageOldEditorActivity;
import com.telrorix.presentation.main.EditorPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor blurs the photo's thumbnail from its pixels
public class OldImageEditorActivityTest {

    /**
     * In the image editor the panel's first sticker goes on the photo; a photo picked from the gallery and
     * cropped enables Next, which opens the old image editor with the photo and that sticker; its Next (progress on,
     * Next held, the presenter records the photo until the sticker has played to its end) and the clip it saves go to
     * the sharing screen, which shares it; the sharing screen's 360 closes the editor with 360, and leaving it is clean.
     */
    @Test
    public void pickedPhotoWithAStickerGoesThroughTheEditorToSharing() throws Exception {
        TestServer.signIn("+15550003201");
        new StickerSyncTask((byte) 0).run();
        CysavikApp app = CysavikApp.getInstance();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ARImageOldEditorActivity host = Robolectric.buildActivity(ARImageOldEditorActivity.class).setup().get();
        layout(host);
        DragStickerFragment overlay = (DragStickerFragment) host.getSupportFragmentManager()
                .findFragmentByTag(OnlineEditorFragment.class.getName()).getChildFragmentManager()
                .findFragmentByTag(DragStickerFragment.class.getSimpleName());
        for (int i = 0; i < 200 && overlay.stickers.isEmpty(); i++) {
            Thread.sleep(50);
            layout(host);
        }
        assertEquals(1, overlay.stickers.size());
        Sticker sticker = overlay.getFirstStickerData();

        com.cysavik.app.AppStartTest.show("old-editor-panel", host);
        ChatRoomScreen.tap(host.findViewById(R.id.change_hero_img)); // a photo from the gallery
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(11037, pick.requestCode);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        ImageRectCropActivity cropper = Robolectric.buildActivity(ImageRectCropActivity.class, crop.intent).setup().get();
        for (int i = 0; i < 200 && ((android.widget.ImageView) cropper.findViewById(R.id.iv_photo)).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cropper.findViewById(R.id.image_crop_accept).performClick();
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        layout(host);
        ChatRoomScreen.tap(host.findViewById(R.id.editor_next));
        ShadowActivity.IntentForResult open = null;
        for (int i = 0; i < 200 && open == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            open = shadowOf(host).getNextStartedActivityForResult();
        }
        assertEquals(OldImageEditorActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(300, open.requestCode);
        ActivityController<OldImageEditorActivity> controller = Robolectric.buildActivity(OldImageEditorActivity.class, open.intent).setup();
        OldImageEditorActivity editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sticker.getName(), ((OldImageEditorActivity.Request) open.intent.getParcelableExtra(OldImageEditorActivity.REQUEST_KEY)).sticker.getName());

        com.cysavik.app.AppStartTest.show("old-image-editor", editor);
        View next = editor.findViewById(R.id.editor_next);
        ChatRoomScreen.tap(next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the presenter's stop, 100 ms on
        assertEquals(View.VISIBLE, editor.findViewById(R.id.progress).getVisibility());
        assertFalse(next.isClickable());

        // the presenter's recording (the encoder drawing on its own EGL context is the device's part) ends when the
        // sticker has played to its end, and its clip goes to the sharing screen
        ShadowActivity.IntentForResult sharing = ChatRoomScreen.await(() -> shadowOf(editor).getNextStartedActivityForResult());
        assertTrue(next.isClickable());
        assertEquals(SharingImageEditorActivity.class.getName(), sharing.intent.getComponent().getClassName());
        SharingImageEditorActivity share = Robolectric.buildActivity(SharingImageEditorActivity.class, sharing.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("old-editor-sharing", share);
        ChatRoomScreen.tap(share.findViewById(R.id.share_all));
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(EditorPresenter.getTempVideoFile().getName()));
        ChatRoomScreen.tap(share.findViewById(R.id.accept_sharing));
        assertEquals(360, shadowOf(share).getResultCode());

        shadowOf(editor).receiveResult(sharing.intent, 360, null);
        assertTrue(editor.isFinishing());
        assertEquals(360, shadowOf(editor).getResultCode());
        controller.pause().stop().destroy(); // leaving
    }

    /** In portrait the image editor starts from the keyboard height stored for portrait. */
    @Test
    public void editorStartsFromThePortraitKeyboardHeight() throws Exception {
        TestServer.signIn("+15550003202");
        shadowOf(CysavikApp.getInstance()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        com.cysavik.pref.TinyDbWrap.getInstance().putInt("dfjdflakfjoqei", 300 * (int) CysavikApp.getInstance().getResources().getDisplayMetrics().density);
        ARImageOldEditorActivity host = Robolectric.buildActivity(ARImageOldEditorActivity.class).create().start().get();
        OnlineEditorFragment editor = (OnlineEditorFragment) host.getSupportFragmentManager().findFragmentByTag(OnlineEditorFragment.class.getName());
        assertEquals(com.cysavik.pref.TinyDbWrap.getInstance().getPortraitKeyboardHeight(), editor.keyboardHeight);
    }

    /** On first start the sticker overlay is kept below the top panel by the panel's height. */
    @Test
    public void firstStartOverlayGetsTheTopPanelHeight() throws Exception {
        TestServer.signIn("+15550003203");
        shadowOf(CysavikApp.getInstance()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        ARImageOldEditorActivity host = Robolectric.buildActivity(ARImageOldEditorActivity.class).setup().get();
        layout(host);
        DragStickerFragment overlay = (DragStickerFragment) host.getSupportFragmentManager()
                .findFragmentByTag(OnlineEditorFragment.class.getName()).getChildFragmentManager()
                .findFragmentByTag(DragStickerFragment.class.getSimpleName());
        int panelHeight = host.findViewById(R.id.top_panel).getHeight();
        assertTrue(panelHeight > 0);
        assertEquals(panelHeight, overlay.getArguments().getInt("top_offset"));
    }

    /** Lets the window lay itself out at the screen's size. */
    private static void layout(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
