package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.cysavik.TestServer;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * Job 14: a photo taken with the camera app that the chat room's camera options open is sent.
 * Alone in its class: the media folders are fixed when first used, and this test's data folder
 * must be the one they point at.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    @Test
    public void photoFromTheCameraAppIsSent() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+15550001421");
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(server.userIdOf(token));
        String other = server.signInByPhone("+15550001422");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chat.getId());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.getChatFragment().attachmentController.showCameraOptions();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0); // "photo"
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // the camera app writes the picture where the intent's output points
        Uri output = camera.intent.getParcelableExtra("output");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(new File(MediaStorage.getImageDir(), output.getLastPathSegment()))) {
            out.write(jpeg.toByteArray());
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        String seen = "";
        for (int i = 0; i < 200 && !seen.contains("\"type\":\"loaded_image\""); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                    .header("Authorization", "Token " + other).build();
            seen = new OkHttpClient().newCall(request).execute().body().string();
            if (!seen.contains("\"type\":\"loaded_image\"")) Thread.sleep(100);
        }
        assertTrue(seen, seen.contains("\"type\":\"loaded_image\""));
    }
}
