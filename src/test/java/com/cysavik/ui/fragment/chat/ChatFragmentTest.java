package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A photo taken with the camera app that the chat room's camera options open is sent.
 * Alone in its class: the media folders are fixed when first used, and this test's data folder
 * must be the one they point at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFragmentTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();
    private ChatActivity activity;

    @Before
    public void openChat() throws Exception {
        screen.chatWithHim("+15550001421", "+15550001422");
        activity = screen.openFromChatList("hello");
    }

    /** The other member's messages once one of the given type is among them. */
    private String awaitSeenByOther(String type) throws Exception {
        String seen = "";
        for (int i = 0; i < 200 && !seen.contains("\"type\":\"" + type + "\""); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                    .header("Authorization", "Token " + screen.him).build();
            seen = new OkHttpClient().newCall(request).execute().body().string();
            if (!seen.contains("\"type\":\"" + type + "\"")) Thread.sleep(100);
        }
        return seen;
    }

    @Test
    public void photoFromTheCameraAppIsSent() throws Exception {
        ShadowActivity.IntentForResult camera = ChatRoomScreen.cameraOption(activity, 0, "android.media.action.IMAGE_CAPTURE");
        // the camera app writes the picture where the intent's output points
        Uri output = camera.intent.getParcelableExtra("output");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(new File(MediaStorage.getImageDir(), output.getLastPathSegment()))) {
            out.write(jpeg.toByteArray());
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        String seen = awaitSeenByOther("loaded_image");
        assertTrue(seen, seen.contains("\"type\":\"loaded_image\""));
    }
}
