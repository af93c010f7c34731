package com.cysavik.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.ar.animation.AnimationChooserFragment;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.ar.share.ShareChatterChooserActivityTest;
import com.cysavik.ar.share.ShareFragment;
import com.cysavik.ar.utils.ArBitmapHolderFactory.TYPE;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ChatARObject;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Composing an AR message in the AR editor and handing it to the chat picker. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ARActivityTest {

    @Before
    public void scene() {
        ArScene.noFrames();
    }

    private static ARActivity openEditor() {
        ARActivity activity = Robolectric.buildActivity(ARActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ARActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Camera allowed and the editor's tutorial already seen: the editor opens straight on the scene. */
    private static ARActivity openReadyEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("fsdfjiobgfdghdgfdgoef38", true);
        ARActivity activity = openEditor();
        // the scene is created and has placed the model: the animation chooser comes up
        ArScene.created(activity.arEngine);
        ArScene.frames();   // the scene loads its model on the GL thread
        ArScene.callbacksOf(activity.arEngine).onModelReady();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void composedMessageGoesToTheChatPickerAndItsSendClosesTheEditor() throws Exception {
        ARActivity activity = openReadyEditor();
        assertTrue("ARCore scene", activity.arSession instanceof ArSceneRenderer);
        assertTrue("model loaded with its idle animation", activity.arEngine.hasAnimation("idle"));
        assertSame(activity.arView, ((FrameLayout) activity.findViewById(R.id.libgdx_view)).getChildAt(0));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(AnimationChooserFragment.class.getSimpleName()));
        assertEquals(0.5f, activity.findViewById(R.id.ar_send_msg).getAlpha(), 0f);

        activity.updateSelection(Arrays.asList("shy_hi", "zombie"), "zombie");
        assertEquals(1f, activity.findViewById(R.id.ar_send_msg).getAlpha(), 0f);
        com.cysavik.app.AppStartTest.show("ar-editor", activity);
        com.cysavik.ui.activity.NavigationActivityTest.textsApart(activity.getWindow().getDecorView());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.ar_send_msg));

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareChatterChooserActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("ar", picker.getStringExtra("w98r9w789r78w9e87r21"));
        ChatARObject sent = picker.getParcelableExtra("ar_content");
        assertEquals(Arrays.asList("shy_hi", "zombie"), sent.getNonSafeModels().get(0).getAnimations());
        assertNull(sent.getText());

        // the picker reports the message sent (77): the editor closes and passes it on
        shadowOf(activity).receiveResult(picker, 77, null);
        assertTrue(activity.isFinishing());
        assertEquals(77, shadowOf(activity).getResultCode());
    }

    /** A second tap on an animation still loading does not undo the first: it stays chosen and Send lights up. */
    @Test
    public void animationTappedTwiceWhileLoadingStaysChosen() throws Exception {
        ARActivity activity = openReadyEditor();
        android.support.v7.widget.RecyclerView list = activity.getFragmentManager()
                .findFragmentByTag(AnimationChooserFragment.class.getSimpleName()).getView().findViewById(R.id.anims_list);
        ChatRoomScreen.tap(ChatRoomScreen.await(() -> list.findViewHolderForAdapterPosition(0)).itemView);
        // the load's result waits for the GL thread, so this tap comes while it loads
        ChatRoomScreen.tap(list.findViewHolderForAdapterPosition(0).itemView);
        // the model loader's thread has handed on every load asked for
        java.lang.reflect.Field loader = ArGameRenderer.class.getDeclaredField("assetsLoader");
        loader.setAccessible(true);
        java.lang.reflect.Field executor = com.cysavik.ar.utils.ModelLoader.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((java.util.concurrent.ExecutorService) executor.get(loader.get(activity.arEngine))).submit(() -> { }).get();
        ArScene.frames();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, activity.findViewById(R.id.ar_send_msg).getAlpha(), 0f);
    }

    /** Tracking lost for a while: Reset shows over the scene, and a tap on it puts the model back to be placed again. */
    @Test
    public void resetShowsAfterTrackingIsLostAndATapOnItGoesAway() throws Exception {
        ARActivity activity = openReadyEditor();
        View reset = activity.findViewById(R.id.reset_btn);
        assertFalse(reset.isShown());
        ArScene.callbacksOf(activity.arEngine).onPauseTimeout();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("ar-editor-reset", activity);
        com.cysavik.ui.activity.NavigationActivityTest.textsApart(activity.getWindow().getDecorView());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(reset);
        assertEquals(View.GONE, reset.getVisibility());
    }

    /** The placed model leaves the view and comes back (the scene's visibility reports): the editor stays open. */
    @Test
    public void modelVisibilityReportsKeepTheEditorOpen() throws Exception {
        ARActivity activity = openReadyEditor();
        ArScene.callbacksOf(activity.arEngine).onModelVisibilityChanged(false);
        ArScene.callbacksOf(activity.arEngine).onModelVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sendWithNoAnimationChosenOpensNothing() throws Exception {
        ARActivity activity = openReadyEditor();
        activity.updateSelection(Collections.emptyList(), "");
        assertEquals(0.5f, activity.findViewById(R.id.ar_send_msg).getAlpha(), 0f);
        activity.findViewById(R.id.ar_send_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstOpenShowsTheTutorialThenAsksForTheCameraAndLeavesWhenRefused() {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("fsdfjiobgfdghdgfdgoef38", false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ARActivity activity = openEditor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("tutorial marked seen", TinyDbWrap.TinyDbHolder.getInstance().getBoolean("fsdfjiobgfdghdgfdgoef38", false));
        View tutorial = com.cysavik.ui.activity.NavigationActivityTest.windowWith(R.id.popup_text);
        assertEquals("Welcome to AR messages!\nPoint your camera at the floor.\nTap to place your message.\nAdd text, a photo or a video and send it.",
                ((android.widget.TextView) tutorial.findViewById(R.id.popup_text)).getText().toString());
        assertNull("no scene without the camera", activity.arEngine);

        activity.onBackPressed();   // closes the tutorial, not the screen
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof AlertDialog && ask.isShowing());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Android's back press first pops the screen's fragment back stack (as the text editor's
     * submit relies on); Robolectric's shadow only finishes the screen.
     */
    @Implements(Activity.class)
    public static class BackStackShadow extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected void onBackPressed() {
            if (!real.getFragmentManager().popBackStackImmediate()) {
                super.onBackPressed();
            }
        }
    }

    /** The text editor the scene opens when the user taps the empty text holder (slot 2). */
    private static EditText tapTextHolder(ARActivity activity) {
        activity.arEngine.listener.onHolderClick(TYPE.TEXT, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment editor = activity.getFragmentManager().findFragmentByTag(AddTextFragment.class.getSimpleName());
        return editor.getView().findViewById(R.id.comment_text);
    }

    /** Chooses an animation and sends: the message handed to the chat picker. */
    private static ChatARObject send(ARActivity activity) {
        activity.updateSelection(Collections.singletonList("zombie"), "zombie");
        activity.findViewById(R.id.ar_send_msg).performClick();
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra("ar_content");
    }

    @Test
    @Config(shadows = BackStackShadow.class)
    public void textTypedInTheTextEditorIsDrawnIntoTheSceneAndGoesWithTheMessage() throws Exception {
        ARActivity activity = openReadyEditor();
        EditText input = tapTextHolder(activity);
        assertEquals("", input.getText().toString());
        assertEquals(activity.getString(R.string.ar_tap_to_add_message_placeholder), input.getHint().toString());

        input.setText("  Hello from AR  ");
        ArScene.glWork.clear();
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);   // the keyboard's Done key
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull("editor closed", activity.getFragmentManager().findFragmentByTag(AddTextFragment.class.getSimpleName()));
        // the trimmed text is drawn and its picture handed to the scene, which builds the panel on the GL thread
        String drawn = ((TextView) activity.findViewById(R.id.hack_text_for_ar)).getText().toString();
        assertEquals("Hello from AR", drawn);
        assertEquals(1, ArScene.glWork.size());
        assertTrue(ArScene.glWork.get(0).getClass().getName().startsWith(ArGameRenderer.class.getName()));

        ArScene.frame();   // the GL thread builds the text panel: the app's own text holder
        assertEquals("Hello from AR", send(activity).getText());
    }

    /**
     * Signed in with a chat: a text added and then deleted by tapping Delete where it shows, and a
     * title whose colour is tapped on the bar where it shows (its middle: the fourth of its seven
     * colours, green); the message sent to the chat holds the title in that colour, no text.
     */
    @Test
    @Config(shadows = BackStackShadow.class)
    public void titleColourTappedOnTheBarReachesTheChatAndATextDeletedByFingerDoesNot() throws Exception {
        String other = ShareChatterChooserActivityTest.signInWithChat("+15550049035", "+15550049036");
        ARActivity activity = openReadyEditor();
        EditText input = tapTextHolder(activity);
        input.setText("gone soon");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        ArScene.frames();
        activity.arEngine.listener.onHolderClick(TYPE.TEXT, 2, activity.arEngine.getContentAt(2));
        ChatRoomScreen.await(() -> activity.findViewById(R.id.edit_image_ar_container) != null
                && activity.findViewById(R.id.edit_image_ar_container).getAlpha() == 1f);   // faded in
        com.cysavik.app.AppStartTest.show("ar-editor-edit-overlay", activity);
        com.cysavik.ui.activity.NavigationActivityTest.textsApart(activity.findViewById(R.id.additional_action_container));
        ChatRoomScreen.tap(activity.findViewById(R.id.delete_ar_media));
        ArScene.frames();
        com.cysavik.ar.game.ArContent left = activity.arEngine.getContentAt(2);
        assertTrue("text deleted", left == null || left.isEmpty());

        activity.arEngine.listener.onHolderClick(TYPE.TITLE, 4, null);
        shadowOf(Looper.getMainLooper()).idle();
        View editor = activity.getFragmentManager().findFragmentByTag(AddTextFragment.class.getSimpleName()).getView();
        ChatRoomScreen.tap(editor.findViewById(R.id.color_seek_bar));
        EditText title = editor.findViewById(R.id.comment_text);
        title.setText("look up");
        com.cysavik.app.AppStartTest.show("ar-editor-title", activity);
        com.cysavik.ui.activity.NavigationActivityTest.textsApart(editor);
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        ArScene.frames();

        activity.updateSelection(Collections.singletonList("zombie"), "zombie");
        ChatRoomScreen.tap(activity.findViewById(R.id.ar_send_msg));
        ShareFragment picker = (ShareFragment) Robolectric.buildActivity(ShareChatterChooserActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get()
                .getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getSimpleName());
        ChatRoomScreen.tap(ChatRoomScreen.await(() -> picker.contactsList.findViewHolderForAdapterPosition(0)).itemView);
        ChatRoomScreen.tap(picker.getView().findViewById(R.id.menu_item_accept));
        String seen = ChatRoomScreen.await(() -> {
            try {
                String messages = ShareChatterChooserActivityTest.call(other, "messages/", null);
                return messages.contains("look up") ? messages : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertNotNull("the title reaches the chat", seen);
        assertTrue(seen, seen.contains("#4CAF50"));
        assertFalse(seen, seen.contains("gone soon"));
    }

    @Test
    public void textLongerThanTheLimitIsCut() throws Exception {
        EditText input = tapTextHolder(openReadyEditor());
        TextView counter = ((View) input.getParent()).findViewById(R.id.text_counter);
        assertEquals("", counter.getText().toString()); // no placeholder words before typing
        input.setText(String.join("", Collections.nCopies(80, "a")));
        assertEquals(75, input.getText().length());
        assertEquals("75/75", counter.getText().toString());
    }

    @Test
    public void galleryPicksForTheMediaHoldersAfterStorageAccessAndTheyGoWithTheMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ARActivity activity = openReadyEditor();
        // the right media holder is tapped: storage access is asked for first, the gallery waits
        activity.arEngine.listener.onHolderClick(TYPE.MEDIA, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertNull("no gallery yet", shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(110, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("348c7n5938745m89", -1));

        // the gallery returns a video for that slot: the scene plays it in a video holder (GL thread)
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        Files.write(clip.toPath(), new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo());
        ArScene.glWork.clear();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("is_video", true)
                .putExtra("348c7n5938745m89", 1).putParcelableArrayListExtra("f987a9fds7987sdf9a87df8",
                        new ArrayList<>(Collections.singletonList(Uri.fromFile(clip)))));
        assertFalse(ArScene.glWork.isEmpty());
        ArScene.frames();

        // the left media holder is tapped (access already given): the gallery returns a picture for it
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
        activity.arEngine.listener.onHolderClick(TYPE.MEDIA, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, gallery.getIntExtra("348c7n5938745m89", -1));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("348c7n5938745m89", 0)
                .putParcelableArrayListExtra("f987a9fds7987sdf9a87df8",
                        new ArrayList<>(Collections.singletonList(Uri.fromFile(photo)))));
        ArScene.frames();
        shadowOf(Looper.getMainLooper()).idle();

        // the picture left and the video right go with the message, in place
        List<ARMediaAttach> media = send(activity).getNonSafeMedia();
        assertEquals(2, media.size());
        assertTrue(media.get(0).isLeft());
        assertEquals(photo.getPath(), media.get(0).getNonSafeImage().getLocal_path());
        assertFalse(media.get(1).isLeft());
        assertEquals(clip.getPath(), media.get(1).getNonSafeVideo().getOriginal_path());
    }
}
