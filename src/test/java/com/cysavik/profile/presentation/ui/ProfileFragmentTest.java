package com.cysavik.profile.presentation.ui;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** My profile page shows my wall, and a picture I pick or an AR object I make is posted to it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private static int signIns;
    private String token;

    @Before
    public void signIn() throws Exception {
        DelayedStartup.await();
        StubServer server = TestServer.get();
        // a new user per test: the server keeps the walls for the whole run
        token = TestServer.signIn("+1202555048" + signIns++);
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(token)));
    }

    /** Calls the server as another client of this user would and returns the body. */
    public static String asUser(String token, String method, String path, String json) {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/" + path)
                .header("Authorization", "Token " + token)
                .method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json)).build();
        try {
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static String wallOnServer(String token) {
        return asUser(token, "GET", "users/self/wall/", null);
    }

    /** A picture posted to the user's wall from another device; returns the post id. */
    public static long postPicture(String token) {
        Request upload = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/storage/images/")
                .header("Authorization", "Token " + token)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", "p.jpg",
                        RequestBody.create(MediaType.get("image/jpeg"), jpeg())).build()).build();
        long imageId;
        try {
            imageId = new com.google.gson.JsonParser().parse(new OkHttpClient().newCall(upload).execute().body().string())
                    .getAsJsonObject().get("id").getAsLong();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        String post = asUser(token, "POST", "users/self/wall/", "{\"type\":\"image\",\"attachment\":{\"image_id\":" + imageId + "}}");
        return new com.google.gson.JsonParser().parse(post).getAsJsonObject().get("id").getAsLong();
    }

    static ProfileFragment openMyProfile() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) return (ProfileFragment) f;
        }
        throw new AssertionError("no profile page");
    }

    @Test
    public void pickedPictureIsPostedToMyWallAndShown() throws Exception {
        ProfileFragment profile = openMyProfile();
        waitFor(() -> profile.stubView.getVisibility() == View.VISIBLE);
        File picture = new File(CysavikApp.getInstance().getCacheDir(), "wall.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg());
        }
        // the crop screen's result, as it comes back to the profile page
        profile.onActivityResult(0x12c, 87237, new Intent().putExtra("image-path", Uri.fromFile(picture)));
        waitFor(() -> profile.pagerAdapter.getCount() == 1);
        assertEquals(View.GONE, profile.stubView.getVisibility());
        String wall = wallOnServer(token);
        assertTrue(wall, wall.contains("\"type\":\"image\"") && wall.contains("/media/images/"));
    }

    /** A picture picked from the page's "+" goes through the editor, both started by the main screen, and becomes a wall post. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pictureFromThePlusBecomesAWallPost() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(CysavikApp.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileFragment profile = openMyProfile();
        NavigationActivity main = (NavigationActivity) profile.getActivity();
        main.findViewById(com.cysavik.cnsn.R.id.tab_profile).performClick();
        waitFor(() -> profile.stubView.getVisibility() == View.VISIBLE);
        android.support.v7.widget.RecyclerView tabs = profile.getView().findViewById(com.cysavik.cnsn.R.id.tabs);
        tabs.getChildAt(0).performClick();
        shadowOf(CysavikApp.getInstance()).getLatestPopupWindow().getContentView().findViewById(com.cysavik.cnsn.R.id.open_gallery).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // a picture as a camera would have saved it (the editor decodes and blurs it)
        File picture = new File(CysavikApp.getInstance().getCacheDir(), "plus.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", picture);
        java.util.ArrayList<Uri> picked = new java.util.ArrayList<>();
        picked.add(Uri.fromFile(picture));
        shadowOf(main).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("f987a9fds7987sdf9a87df8", picked));
        org.robolectric.shadows.ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        com.telrorix.presentation.post_proc.EditorPostProcessingActivity screen =
                Robolectric.buildActivity(com.telrorix.presentation.post_proc.EditorPostProcessingActivity.class, editor.intent).setup().get();
        waitFor(() -> screen.getPreviewBitmap() != null);
        screen.findViewById(com.cysavik.cnsn.R.id.send).performClick();
        waitFor(screen::isFinishing);
        shadowOf(main).receiveResult(editor.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> profile.pagerAdapter.getCount() == 1);
        String wall = wallOnServer(token);
        assertTrue(wall, wall.contains("\"type\":\"image\""));
    }

    @Test
    public void arObjectFromTheEditorIsPostedToMyWallAndShown() {
        ProfileFragment profile = openMyProfile();
        waitFor(() -> profile.stubView.getVisibility() == View.VISIBLE);
        // the AR editor's result, as it comes back to the profile page
        com.cysavik.database2.ChatARObject object = new com.cysavik.database2.ChatARObject(null, "Hi", "#ffffff", "hello wall");
        object.addNonSafeArModel(new com.cysavik.database2.ARModelAttach());
        profile.onActivityResult(1112, 3542, new Intent().putExtra("result_ar_obj", object));
        waitFor(() -> profile.pagerAdapter.getCount() == 1);
        String wall = wallOnServer(token);
        assertTrue(wall, wall.contains("\"type\":\"ar\"") && wall.contains("hello wall"));
    }

    @Test
    public void postOnMyWallIsShownAndDeletedFromTheEditScreen() {
        long postId = postPicture(token);
        ProfileFragment profile = openMyProfile();
        waitFor(() -> profile.pagerAdapter.getCount() == 1);
        assertEquals(postId, (long) profile.pagerAdapter.getPost(0).getId());

        ProfileChangingActivity edit = Robolectric.buildActivity(ProfileChangingActivity.class).setup().get();
        waitFor(() -> edit.profilePreviewsAdapter.getItemCount() == 1);
        new ItemClickListener<>(edit).onItemClick(edit.profilePreviewsAdapter.getPosts().get(0));
        shadowOf(CysavikApp.getInstance()).getLatestPopupWindow().getContentView().findViewById(com.cysavik.cnsn.R.id.delete).performClick();
        waitFor(() -> edit.profilePreviewsAdapter.getItemCount() == 0 && wallOnServer(token).contains("[]"));

        // the profile page is told of the deletion and reloads my wall
        profile.deletePost(postId);
        waitFor(() -> profile.pagerAdapter.getCount() == 0);
        assertEquals(View.VISIBLE, profile.stubView.getVisibility());
    }

    /** Draws the window's next frames, as the device does, which moves a scroll along (the main screen's pages after a tab's tap). */
    static void drawFrames(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            root.draw(new android.graphics.Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Each view shows on the screen with a size, and no two of them lie over each other. */
    public static void shownApart(View... views) {
        android.graphics.Rect[] rects = new android.graphics.Rect[views.length];
        for (int i = 0; i < views.length; i++) {
            rects[i] = new android.graphics.Rect();
            assertTrue("shown: " + views[i], views[i].isShown() && views[i].getGlobalVisibleRect(rects[i]) && rects[i].width() > 0 && rects[i].height() > 0);
            for (int j = 0; j < i; j++) {
                assertTrue(views[j] + " apart from " + views[i], !android.graphics.Rect.intersects(rects[i], rects[j]));
            }
        }
    }

    /** From the main screen the profile tab shows my page: its header, my name, and my post with its counts apart from its picture. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void likesArrivedSinceMyLastLookShowAsNew() throws Exception {
        long postId = postPicture(token);
        ProfileFragment profile = openMyProfile();
        NavigationActivity main = (NavigationActivity) profile.getActivity();
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(main.findViewById(com.cysavik.cnsn.R.id.tab_profile));
        drawFrames(main);
        waitFor(() -> profile.pagerAdapter.getCount() == 1 && profile.pagerAdapter.getPageView(0).isShown());
        String friend = TestServer.get().signInByPhone("+12025550489");
        asUser(friend, "POST", "wall/" + postId + "/likes/", "");
        profile.myProfilePresenter.loadPosts();
        View page = profile.pagerAdapter.getPageView(0);
        waitFor(() -> "+1".equals(((android.widget.TextView) page.findViewById(com.cysavik.cnsn.R.id.new_likes_count)).getText().toString()));
        assertEquals("0", ((android.widget.TextView) page.findViewById(com.cysavik.cnsn.R.id.likes_count)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("profile-mine", main);
        View root = profile.getView();
        shownApart(root.findViewById(com.cysavik.cnsn.R.id.settings), root.findViewById(com.cysavik.cnsn.R.id.user_name),
                page.findViewById(com.cysavik.cnsn.R.id.image), page.findViewById(com.cysavik.cnsn.R.id.likesBtn),
                page.findViewById(com.cysavik.cnsn.R.id.likes_count), page.findViewById(com.cysavik.cnsn.R.id.new_likes_count),
                page.findViewById(com.cysavik.cnsn.R.id.commentBtn), page.findViewById(com.cysavik.cnsn.R.id.comments_count));
        // the header's settings open the settings screen
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(root.findViewById(com.cysavik.cnsn.R.id.settings));
        assertEquals(com.cysavik.ui.activity.GeneralSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
