package com.cysavik.profile.presentation.ui;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cnsn.R;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.PhotoCropActivity;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** Name and about are edited on the profile screen and saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileChangingActivityTest {

    private long id;
    private String token;

    @Before
    public void signIn() throws Exception {
        StubServer server = TestServer.get();
        TinyDbWrap.getInstance().clearAll();
        token = server.signInByPhone("+12025550210");
        TinyDbWrap.getInstance().setAuthToken(token);
        id = server.userIdOf(token);
        TinyDbWrap.getInstance().setUserId(id);
        ApiService.getInstance().changeFullName("Old Name");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(id));
    }

    private static User serverUser(long id) {
        try {
            return ApiService.getInstance().getUser(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the name and about fields and leaves the screen, which saves both. */
    private static void edit(String name, String about) {
        ActivityController<ProfileChangingActivity> controller =
                Robolectric.buildActivity(ProfileChangingActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.profile_name)).setText(name);
        ((TextView) controller.get().findViewById(R.id.change_profile_status)).setText(about);
        controller.pause().stop();
    }

    @Test
    public void savesNameAndAbout() {
        edit("New Name", "Hiking and tea");
        waitFor(() -> "New Name".equals(serverUser(id).getFull_name())
                && "Hiking and tea".equals(serverUser(id).getAbout()));
    }

    @Test
    public void emptyOrForbiddenNameIsNotSaved() {
        String forbidden = org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.invalid_name_array)[0];
        edit("   ", "");
        edit("x" + forbidden + "x", "still here");
        waitFor(() -> "still here".equals(serverUser(id).getAbout()));
        assertEquals("Old Name", serverUser(id).getFull_name());
    }

    /** From my profile page, a photo picked from the gallery is cropped on the crop screen and becomes the avatar,
     *  whose thumbnail the edit screen and my profile page then show; the edit screen shows my post's picture. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedPhotoIsCroppedAndBecomesTheAvatar() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar-pick.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, Color.rgb(x * 255 / 400, y * 255 / 300, 128));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfileFragmentTest.postPicture(token);
        ActivityController<com.cysavik.ui.activity.NavigationActivity> mainScreen =
                Robolectric.buildActivity(com.cysavik.ui.activity.NavigationActivity.class).setup();
        com.cysavik.ui.activity.NavigationActivity main = mainScreen.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ChatRoomScreen.tap(main.findViewById(R.id.tab_profile));
        ProfileFragmentTest.drawFrames(main);
        ProfileFragment page = (ProfileFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProfileFragment).findFirst().get();
        // my name on the page opens the edit screen
        ChatRoomScreen.tap(ChatRoomScreen.await(() -> {
            android.view.View name = page.getView().findViewById(R.id.user_name);
            return name.isShown() && name.getGlobalVisibleRect(new android.graphics.Rect()) ? name : null;
        }));
        Intent edit = shadowOf(main).getNextStartedActivity();
        mainScreen.pause();
        ProfileChangingActivity profile = Robolectric.buildActivity(ProfileChangingActivity.class, edit).setup().visible().get();
        assertNotNull("my post's picture shows", ChatRoomScreen.await(() -> {
            android.support.v7.widget.RecyclerView posts = profile.findViewById(R.id.items);
            android.widget.ImageView shown = posts.getChildCount() == 0 ? null : posts.getChildAt(0).findViewById(R.id.preview);
            return shown != null && shown.getDrawable() != null && shown.getGlobalVisibleRect(new android.graphics.Rect()) ? shown : null;
        }));
        com.cysavik.app.AppStartTest.show("edit-screen-posts", profile);
        ChatRoomScreen.tap(profile.findViewById(R.id.avatar_change_profile));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ChatRoomScreen.tap(popup.getContentView().findViewById(R.id.open_gallery));
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals(PhotoCropActivity.class.getName(), crop.getComponent().getClassName());
        PhotoCropActivity cropScreen = Robolectric.buildActivity(PhotoCropActivity.class, crop).setup().visible().get();
        waitFor(() -> cropScreen.acceptButton.isClickable());
        com.cysavik.app.AppStartTest.show("avatar-crop", cropScreen);
        // what the crop window shows of the photo
        android.graphics.Rect window = ((io.togoto.imagezoomcrop.cropoverlay.CropOverlayView) cropScreen.findViewById(R.id.crop_overlay)).getImageBounds();
        Bitmap inWindow = Bitmap.createBitmap(cropScreen.photoView.getWidth(), cropScreen.photoView.getHeight(), Bitmap.Config.ARGB_8888);
        cropScreen.photoView.draw(new android.graphics.Canvas(inWindow));
        ChatRoomScreen.tap(cropScreen.acceptButton);
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());

        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> serverUser(id).getAvatar() != null && serverUser(id).getAvatar_thumbnail() != null);
        // the avatar the server got is the window's picture, whole
        Bitmap avatar = android.graphics.BitmapFactory.decodeStream(new java.net.URL(serverUser(id).getAvatar()).openStream());
        assertEquals(window.width() + "x" + window.height(), avatar.getWidth() + "x" + avatar.getHeight());
        for (int i = 1; i < 4; i++) for (int j = 1; j < 4; j++) {
            int a = avatar.getPixel(avatar.getWidth() * i / 4, avatar.getHeight() * j / 4);
            int b = inWindow.getPixel(window.left + window.width() * i / 4, window.top + window.height() * j / 4);
            assertTrue("avatar " + Integer.toHexString(a) + ", window " + Integer.toHexString(b),
                    Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) < 16);
        }

        // the edit screen shows the new avatar's thumbnail
        String thumbnail = serverUser(id).getAvatar_thumbnail();
        assertEquals(thumbnail, ((User) CurrentUser.getCurrentUser()).getPreparedAvatarThumbnail());
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(thumbnail + "_"))
                && profile.avatarView.getDrawable() != null);
        com.cysavik.app.AppStartTest.show("avatar-edit", profile);
        // back on my profile page, my avatar's picture shows over its initials
        profile.onBackPressed();
        shadowOf(main).receiveResult(edit, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        mainScreen.resume();
        android.widget.ImageView picture = ChatRoomScreen.await(() -> {
            android.widget.ImageView shown = page.getView().findViewById(R.id.avatar).findViewById(R.id.avatar_image_view);
            return shown.isShown() && shown.getDrawable() != null ? shown : null;
        });
        assertNotNull("my avatar's picture shows on my page", picture);
        android.view.ViewGroup layers = (android.view.ViewGroup) picture.getParent();
        assertTrue("the picture lies over the initials", layers.indexOfChild(picture) > layers.indexOfChild(layers.findViewById(R.id.avatar_text_view)));
        com.cysavik.app.AppStartTest.show("avatar-profile", main);
    }
}
