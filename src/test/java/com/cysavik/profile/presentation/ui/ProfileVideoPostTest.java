package com.cysavik.profile.presentation.ui;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Job: a video picked from the gallery for a new wall post goes through the editor and is uploaded
 * (with its length) as a video post on my wall. The JVM decodes no video: what the
 * platform would read from the file (length, size, a frame) is given to Robolectric's retriever.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProfileVideoPostTest.SurfaceViewWithSurface.class, ProfileVideoPostTest.GLSurfaceViewWithSurface.class})
public class ProfileVideoPostTest {

    /** Robolectric's surface holder has no Surface (a device's always has one): this one has. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Robolectric's GL surface view shadow (no-op pause and resume), on the surface view shadow above. */
    @Implements(GLSurfaceView.class)
    public static class GLSurfaceViewWithSurface extends SurfaceViewWithSurface {
        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }

    private static int signIns;
    private String token;

    @Before
    public void signIn() throws Exception {
        DelayedStartup.await();
        StubServer server = TestServer.get();
        token = TestServer.signIn("+1202555131" + signIns++);
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(token)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(CysavikApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A small MP4-shaped file whose metadata (4 s, 320x240) and middle frame Robolectric answers. */
    private static File video() throws Exception {
        File file = new File(CysavikApp.getInstance().getCacheDir(), "clip" + System.nanoTime() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 8, 'm', 'o', 'o', 'v'});
        }
        describe(file);
        return file;
    }

    private static void describe(File file) {
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 2_000_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /** The profile's "new post" → gallery; the gallery's answer (a video) opens the editor, which is returned. */
    private EditorPostProcessingActivity pickVideo(ProfileFragment profile, File video) {
        profile.openGallery();
        shadowOf(CysavikApp.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.open_gallery).performClick();
        ShadowActivity host = shadowOf(profile.getActivity());
        ShadowActivity.IntentForResult gallery = host.getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(video));
        profile.onActivityResult(gallery.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("is_video", true).putParcelableArrayListExtra("f987a9fds7987sdf9a87df8", picked));
        ShadowActivity.IntentForResult editor = host.getNextStartedActivityForResult();
        assertEquals(2, editor.intent.getIntExtra("type", 0));
        EditorPostProcessingActivity screen = Robolectric.buildActivity(EditorPostProcessingActivity.class, editor.intent).setup().get();
        screen.findViewById(R.id.send).performClick();
        // the export screen is added and starts preparing the video (the main looper stays paused)
        screen.getSupportFragmentManager().executePendingTransactions();
        return screen;
    }

    @Test
    public void pickedVideoIsPostedToMyWallWithItsLength() throws Exception {
        ProfileFragment profile = ProfileFragmentTest.openMyProfile();
        waitFor(() -> profile.stubView.getVisibility() == View.VISIBLE);
        File share = new File(Environment.getExternalStorageDirectory(), ".cysavik/share");
        EditorPostProcessingActivity screen = pickVideo(profile, video());
        // the editor copies the video into the share folder on a pool and hands the copy on on the
        // main thread, which is not idled until the retriever knows the copy too
        File[] copy = null;
        for (int i = 0; i < 400 && (copy == null || copy.length == 0 || copy[0].length() < 24); i++) {
            Thread.sleep(50);
            copy = share.listFiles(f -> f.getName().endsWith(".mp4"));
        }
        assertTrue("no copy in the share folder", copy != null && copy.length == 1);
        describe(copy[0]);
        waitFor(screen::isFinishing);
        assertEquals(204, shadowOf(screen).getResultCode());
        // the created post comes back to the profile page, which shows it
        profile.onActivityResult(1112, 204, shadowOf(screen).getResultIntent());
        waitFor(() -> profile.pagerAdapter.getCount() == 1);
        String wall = ProfileFragmentTest.wallOnServer(token);
        assertTrue(wall, wall.contains("\"type\":\"video\"") && wall.contains("\"duration\":4.0"));
    }

    /** An upload that fails (offline) says so and leaves the editor open for another try; nothing is posted. */
    @Test
    public void failedUploadKeepsTheEditorOpen() throws Exception {
        ProfileFragment profile = ProfileFragmentTest.openMyProfile();
        waitFor(() -> profile.stubView.getVisibility() == View.VISIBLE);
        shadowOf((ConnectivityManager) CysavikApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EditorPostProcessingActivity screen = pickVideo(profile, video());
        String failed = screen.getString(R.string.error_network_fail);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertTrue(ProfileFragmentTest.wallOnServer(token).contains("\"wall_items\":[]"));
    }
}
