package com.pribelio.presentation.onlineeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.pribelio.presentation.imageeditor.SharingImageEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SharingVideoActivityTest {

    private static File video() throws Exception {
        File file = new File(CysavikApp.getInstance().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file;
    }

    private static <T extends SharingVideoActivity> T open(Class<T> type, File video) {
        // launched as the editors launch it: for request 300, with the path
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SharingVideoActivity.launchForResult(caller, video.getPath(), null, type);
        Intent launch = shadowOf(caller).getNextStartedActivityForResult().intent;
        T activity = Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The exported clip is offered to other apps through the share sheet; accepting closes with 360. */
    @Test
    public void clipIsSharedAndAcceptClosesWith360() throws Exception {
        File video = video();
        SharingVideoActivity activity = open(SharingVideoActivity.class, video);
        com.cysavik.app.AppStartTest.show("clip-sharing", activity);
        ChatRoomScreen.tap(activity.findViewById(R.id.share_all));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.toString().endsWith("clip.mp4"));
        // sharing somewhere makes the "done" button usable
        assertTrue(activity.findViewById(R.id.snaap_btn).isEnabled());
        ChatRoomScreen.tap(activity.findViewById(R.id.accept_sharing));
        assertTrue(activity.isFinishing());
        assertEquals(360, shadowOf(activity).getResultCode());
    }

    /** The image editor's sharing screen shows its square result under the editor bar, with a description. */
    @Test
    public void imageSharingIsSquareWithDescription() throws Exception {
        SharingImageEditorActivity activity = open(SharingImageEditorActivity.class, video());
        assertEquals(1.0f, activity.getAspectRatio(), 0f);
        assertEquals(View.VISIBLE, activity.descriptionView.getVisibility());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.editor_bar_height),
                ((android.widget.FrameLayout.LayoutParams) activity.resizableContainer.getLayoutParams()).topMargin);
    }

    /** VK is offered only where the device language is one VK serves. */
    @Test
    @Config(qualifiers = "ru")
    public void vkIsOfferedForRussian() throws Exception {
        java.util.Locale.setDefault(new java.util.Locale("ru"));
        try {
            assertEquals(View.VISIBLE, open(SharingVideoActivity.class, video()).findViewById(R.id.share_vk).getVisibility());
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US);
        }
        assertEquals(View.GONE, open(SharingVideoActivity.class, video()).findViewById(R.id.share_vk).getVisibility());
    }
}
