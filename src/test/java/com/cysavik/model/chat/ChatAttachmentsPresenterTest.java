package com.cysavik.model.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.EditorV2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * What the chat room's camera button opens (the editor) hands back, as the chat screen
 * joins it, reaches the other member of the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsPresenterTest {

    private String other;
    private ChatActivity activity;

    @Before
    public void openChat() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550001411");
        other = server.signInByPhone("+15550001412");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chat.getId());
        activity = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the camera button and answers the editor it opens with the given result. */
    private void editorAnswers(int resultCode, Intent result) {
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditorV2Activity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(1112, editor.requestCode);
        shadowOf(activity).receiveResult(editor.intent, resultCode, result);
    }

    /** The other member's messages once one of the given server type is among them. */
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

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void pictureFromTheEditorIsSent() throws Exception {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File picture = file("edited.jpg", jpeg.toByteArray());
        editorAnswers(202, new Intent().putExtra("type", "loaded_image").putExtra("path", picture.getPath()));
        String seen = awaitSeenByOther("loaded_image");
        assertTrue(seen, seen.contains("\"type\":\"loaded_image\""));
    }

    @Test
    public void arPlacedOnTheMapIsSentAsGeoAr() throws Exception {
        ChatARObject placed = new ChatARObject(null, "Here", "#000000", "look");
        placed.addNonSafeArModel(new ARModelAttach()); // as the AR screens build it
        editorAnswers(4321, new Intent()
                .putExtra("sdfsdouoisiuon23", placed)
                .putExtra("iorewpjpoerjtiojffig90i30u4t8re", new GeoPoint(null, 55.75, 37.61, "Square")));
        String seen = awaitSeenByOther("geo_ar");
        assertTrue(seen, seen.contains("\"type\":\"geo_ar\"") && seen.contains("55.75"));
    }
}
