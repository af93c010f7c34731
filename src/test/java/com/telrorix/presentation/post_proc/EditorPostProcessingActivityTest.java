package com.telrorix.presentation.post_proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditorPostProcessingActivityTest {

    private static String token;

    private static File photo() throws Exception {
        File file = new File(CysavikApp.getInstance().getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static EditorPostProcessingActivity open(String openFrom, String phone) throws Exception {
        StubServer server = TestServer.get();
        token = TestServer.signIn(phone);
        Intent intent = new Intent(CysavikApp.getInstance(), EditorPostProcessingActivity.class)
                .putExtra("type", 1).putExtra("path", photo().getPath())
                .putExtra("s786f98sd90f8a70s9df7a0978sf", openFrom);
        EditorPostProcessingActivity activity = Robolectric.buildActivity(EditorPostProcessingActivity.class, intent)
                .setup().get();
        // the photo is decoded on a pool: the screen can export once it is shown
        for (int i = 0; i < 200 && activity.getPreviewBitmap() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String wallOf(String token) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/users/self/wall/")
                .header("Authorization", "Token " + token).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /** A photo posted to the profile is uploaded, becomes an image post on the wall, and the screen says so. */
    @Test
    public void photoPostedToProfileLandsOnTheWall() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditorPostProcessingActivity activity = open("MAIN", "+15550010030");
        com.cysavik.app.AppStartTest.show("post-processing-photo", activity);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.profile));
        String saved = activity.getString(R.string.taximanager_editors_picsave);
        for (int i = 0; i < 200 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertTrue(wallOf(token).contains("\"type\":\"image\""));
    }

    /** The sticker button opens the sticker panel along the bottom, under the photo's top; a sticker tapped there goes on the photo. */
    @Test
    public void stickerFromThePanelGoesOnThePhoto() throws Exception {
        EditorPostProcessingActivity activity = open("MAIN", "+15550010033");
        new com.cysavik.asynctask.StickerSyncTask((byte) 0).run();
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.sticker));
        android.widget.GridView grid = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> {
            android.view.View page = activity.findViewById(R.id.gridView);
            return page instanceof android.widget.GridView && page.isShown() && ((android.widget.GridView) page).getChildCount() > 0
                    && ((android.widget.GridView) page).getChildAt(0).findViewById(R.id.sticker_preview).getHeight() > 0
                    ? (android.widget.GridView) page : null;
        });
        com.cysavik.app.AppStartTest.show("post-processing-stickers", activity);
        assertTrue(grid != null);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(grid.getChildAt(0).findViewById(R.id.sticker_preview));
        com.cysavik.ui.overlay.camera.DragStickerFragment overlay = (com.cysavik.ui.overlay.camera.DragStickerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.stickers_drug);
        assertTrue(com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> overlay.stickers.size() == 1));
    }

    /** Without storage to copy the photo into, the post is given up with a message and nothing is posted. */
    @Test
    public void withoutStorageNothingIsPosted() throws Exception {
        EditorPostProcessingActivity activity = open("MAIN", "+15550010031");
        activity.findViewById(R.id.profile).performClick();
        String wrong = activity.getString(R.string.something_wrong);
        for (int i = 0; i < 200 && !wrong.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertFalse(wallOf(token).contains("\"type\""));
    }

    /** Results of the screens opened from here: 300 is passed to the caller and closes; others are kept. */
    @Test
    public void childResultsArePassedOnOrKept() throws Exception {
        EditorPostProcessingActivity activity = open("MAIN", "+15550010032");
        activity.onActivityResult(5, 42, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(5, 300, new Intent().putExtra("x", 1));
        assertTrue(activity.isFinishing());
        assertEquals(300, shadowOf(activity).getResultCode());
    }

    /** A failed post started from the profile closes the screen with 203; from elsewhere it stays open. */
    @Test
    public void failedProfilePostClosesOnlyWhenOpenedFromProfile() throws Exception {
        EditorPostProcessingActivity fromMain = open("MAIN", "+15550010032");
        fromMain.setDestinationEnabled(ContentDestination.PROFILE, true);
        assertFalse(fromMain.isFinishing());
        EditorPostProcessingActivity fromProfile = open("PROFILE", "+15550010032");
        // opened from the profile, the send button posts to the profile and the profile button is hidden
        assertEquals(android.view.View.GONE, fromProfile.findViewById(R.id.profile).getVisibility());
        fromProfile.setDestinationEnabled(ContentDestination.PROFILE_FROM_PROFILE, true);
        assertTrue(fromProfile.isFinishing());
        assertEquals(203, shadowOf(fromProfile).getResultCode());
    }
}
