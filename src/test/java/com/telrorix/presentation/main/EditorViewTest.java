package com.telrorix.presentation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.EditorV2Activity;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.telrorix.presentation.main.control.StickerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditorViewTest {

    private StubServer server;

    @Before
    public void signIn() {
        server = TestServer.get();
        String token = TestServer.signIn("+15550010029");
        shadowOf(CysavikApp.getInstance()).grantPermissions(EditorView.PERMISSIONS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditorV2Activity openEditor() {
        Intent intent = new Intent(CysavikApp.getInstance(), EditorV2Activity.class)
                .putExtra("s786f98sd90f8a70s9df7a0978sf", "MAIN");
        EditorV2Activity activity = Robolectric.buildActivity(EditorV2Activity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static EditorView editorOf(EditorV2Activity activity) {
        EditorV2Fragment fragment = (EditorV2Fragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EditorV2Fragment.class.getSimpleName());
        return (EditorView) fragment.getView();
    }

    /** The video-effects tab lists the server's effect animations (group 1) in the panel. */
    @Test
    public void videoTabListsTheServersEffects() throws Exception {
        server.addAnimationGroup(1, "Effects", "fire", "snow");
        EditorView editor = editorOf(openEditor());
        assertEquals(2, editor.bannerLayout.getCurrentPosition());
        editor.bannerLayout.selectTab(3);
        for (int i = 0; i < 200 && editor.controlPanel.effectsAdapter.getItemCount() < 2; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(2, editor.controlPanel.effectsAdapter.getItemCount());
        assertTrue(editor.isInteractive());
    }

    /** Recording can't start before the camera surface has a size: the user is told, nothing records. */
    @Test
    public void recordingBeforeTheCameraIsReadyIsRefused() {
        EditorView editor = editorOf(openEditor());
        editor.bannerLayout.selectTab(3);
        idle();
        assertTrue(editor.canStartRecording());
        assertFalse(editor.startRecording());
        assertEquals(CysavikApp.getInstance().getString(R.string.camera_failed_stub_text), ShadowToast.getTextOfLatestToast());
    }

    /** On the video tab without camera permissions a tap on the record button starts no recording. */
    @Test
    public void refusedVideoRecordingLeavesTheButtonIdle() throws Exception {
        EditorView editor = editorOf(openEditor());
        editor.bannerLayout.selectTab(3);
        idle();
        shadowOf(CysavikApp.getInstance()).denyPermissions(EditorView.PERMISSIONS);
        editor.controlPanel.recordButton.performClick();
        idle();
        java.lang.reflect.Field iconShown = com.cysavik.snapbutton.FillingShapeView.class.getDeclaredField("centerIconVisible");
        iconShown.setAccessible(true);
        assertTrue(iconShown.getBoolean(editor.controlPanel.recordButton));
    }

    /** Effects that arrive for a tab no longer shown are dropped. */
    @Test
    public void effectsForAnotherTabAreDropped() throws Exception {
        EditorView editor = editorOf(openEditor());
        Animation fire = new Animation();
        fire.setName("fire");
        List<Animation> list = java.util.Collections.singletonList(fire);
        editor.showEffects(list, 3);
        assertEquals(0, editor.controlPanel.effectsAdapter.getItemCount());
        editor.showEffects(list, 2);
        assertEquals(1, editor.controlPanel.effectsAdapter.getItemCount());
    }

    /** A video effect that fails to load is reported, and a second tap on the panel still loads. */
    @Test
    public void aFailedEffectLoadLeavesThePanelServingTaps() throws Exception {
        EditorView editor = editorOf(openEditor());
        java.io.File effects = new java.io.File(com.cysavik.service.download.FileUtils.getFilesDirPath(), "effects");
        effects.mkdirs();
        new java.io.File(effects, "fire.json").createNewFile(); // a damaged download: no scene in it
        Animation fire = new Animation();
        fire.setId(1L);
        fire.setName("fire");
        editor.showEffects(java.util.Collections.singletonList(fire), 2);
        idle();
        for (int tap = 1; tap <= 2; tap++) {
            editor.controlPanel.effectsRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
            for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() < tap && System.currentTimeMillis() < end; ) idle();
        }
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** On the photo tab the shutter takes a picture with the camera and opens post-processing with it (type 1). */
    @Test
    public void photoTabShutterOpensPostProcessingWithThePhoto() throws Exception {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        EditorV2Activity activity = openEditor();
        EditorView editor = editorOf(activity);
        com.cysavik.camera.CameraPreview camera = (com.cysavik.camera.CameraPreview)
                ((com.cysavik.gl.audiovideosample.CameraGLView) editor.findViewById(R.id.cameraView)).contentProvider;
        for (int i = 0; i < 200 && camera.handler == null; i++) {
            Thread.sleep(50);
            idle();
        }
        editor.controlPanel.recordButton.performClick();
        Intent next = null;
        for (int i = 0; i < 200 && (next = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(com.telrorix.presentation.post_proc.EditorPostProcessingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", 0));
        assertTrue(new java.io.File(next.getStringExtra("path")).length() > 0);
    }

    /** On the AR-exhibits tab, the AR panel's edit asks for the server's AR models (LoadArModelsCallable), listed as model items. */
    @Test
    public void exhibitsTabListsTheServersArModels() throws Exception {
        long skater = server.addArModel("ar_museum_skater");
        long dino = server.addArModel("ar_museum_dino");
        EditorView editor = editorOf(openEditor());
        editor.bannerLayout.selectTab(1);
        idle();
        new ArListener(editor).onEditRequested();
        StickerAdapter panel = editor.controlPanel.effectsAdapter;
        for (int i = 0; i < 200 && panel.getItemCount() < 2; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(2, panel.getItemCount());
        assertEquals(skater, panel.getItemId(0));
        assertEquals(dino, panel.getItemId(1));
        assertEquals(3, panel.getItemViewType(0)); // an AR model
    }
}
