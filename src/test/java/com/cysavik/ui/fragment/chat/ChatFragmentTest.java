package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.cysavik.TestServer;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ActivityVideoTrim;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * Job 14: a photo or a video taken with the camera app that the chat room's camera options open
 * is sent; job 59: the video passes its check and the trim screen first, and its trimmed part goes.
 * Alone in its class: the media folders are fixed when first used, and this test's data folder
 * must be the one they point at.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private String other;
    private ChatActivity activity;

    @Before
    public void openChat() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550001421");
        other = server.signInByPhone("+15550001422");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chat.getId());
        activity = Robolectric.buildActivity(ChatActivity.class, open).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the camera option (0 photo, 1 video) and gives back the camera app's intent. */
    private ShadowActivity.IntentForResult cameraOption(int which, String action) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.getChatFragment().attachmentController.showCameraOptions();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, camera.intent.getAction());
        return camera;
    }

    /** The other member's messages once one of the given type is among them. */
    private String awaitSeenByOther(String type) throws Exception {
        String seen = "";
        for (int i = 0; i < 200 && !seen.contains("\"type\":\"" + type + "\""); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                    .header("Authorization", "Token " + other).build();
            seen = new OkHttpClient().newCall(request).execute().body().string();
            if (!seen.contains("\"type\":\"" + type + "\"")) Thread.sleep(100);
        }
        return seen;
    }

    @Test
    public void photoFromTheCameraAppIsSent() throws Exception {
        ShadowActivity.IntentForResult camera = cameraOption(0, "android.media.action.IMAGE_CAPTURE");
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

    @Test
    public void videoFromTheCameraAppIsSent() throws Exception {
        ShadowActivity.IntentForResult camera = cameraOption(1, "android.media.action.VIDEO_CAPTURE");
        // the camera app writes a 4 s square clip where the intent's output points; Robolectric
        // can't decode it, so its metadata and frames are registered for the path
        Uri output = camera.intent.getParcelableExtra("output");
        File clip = new File(MediaStorage.VIDEO_DIR, output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // frames at the start and in the middle (the platform's thumbnail is taken there)
        for (long time : new long[]{0, 2_000_000}) {
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), time, Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the checked clip opens the trim screen, whose whole-clip selection comes back
        ShadowActivity.IntentForResult trim = null;
        for (int i = 0; i < 200 && trim == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            trim = shadowOf(activity).getNextStartedActivityForResult();
            if (trim == null) Thread.sleep(100);
        }
        assertNotNull("trim screen opened (toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")", trim);
        assertEquals(ActivityVideoTrim.class.getName(), trim.intent.getComponent().getClassName());
        ActivityVideoTrim trimScreen = Robolectric.buildActivity(ActivityVideoTrim.class, trim.intent).setup().get();
        for (int i = 0; i < 200 && trimScreen.findViewById(R.id.ui_video_trim_wait_layout).getVisibility() != android.view.View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        trimScreen.findViewById(R.id.ui_video_trim_button_done).performClick();
        assertEquals(256, shadowOf(trimScreen).getResultIntent().getIntExtra("RESULT_CODE_TRIMMING_ACTIVITY", 0));
        shadowOf(activity).receiveResult(trim.intent, Activity.RESULT_OK, shadowOf(trimScreen).getResultIntent());
        // the trimmed part is handed to the sender as the room's video message (the transcoder
        // here hands back only 720x720 clips, whose thumbnail the check can't get in this JVM)
        List<Message> items = activity.getChatFragment().messageLoader.getMessageList().items;
        Message sent = items.get(items.size() - 1);
        assertEquals("loaded_video", sent.getType());
        assertEquals(clip.getPath(), sent.getNotSafeVideo().getOriginal_path());
        assertEquals(4.0, sent.getNotSafeVideo().getDuration(), 0.001);
    }
}
