package com.cysavik.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.cysavik.ar.animation.AnimationChooserFragment;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Job 35: composing an AR message in the AR editor and handing it to the chat picker. */
@RunWith(RobolectricTestRunner.class)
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
        ArScene.callbacksOf(activity.arEngine).onModelReady();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void composedMessageGoesToTheChatPickerAndItsSendClosesTheEditor() throws Exception {
        ARActivity activity = openReadyEditor();
        assertTrue("ARCore scene", activity.arSession instanceof ArSceneRenderer);
        assertSame(activity.arView, ((FrameLayout) activity.findViewById(R.id.libgdx_view)).getChildAt(0));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(AnimationChooserFragment.class.getSimpleName()));
        assertEquals(0.5f, activity.findViewById(R.id.ar_send_msg).getAlpha(), 0f);

        activity.updateSelection(Arrays.asList("shy_hi", "zombie"), "zombie");
        assertEquals(1f, activity.findViewById(R.id.ar_send_msg).getAlpha(), 0f);
        activity.findViewById(R.id.ar_send_msg).performClick();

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
}
