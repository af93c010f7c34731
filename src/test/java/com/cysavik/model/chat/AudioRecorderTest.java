package com.cysavik.model.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.cysavik.R;
import com.cysavik.TestServer;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.AudioRecordView;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** Voice messages recorded with the chat's mic panel. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private String other;
    private ChatActivity activity;
    private AudioRecordView recordView;

    @Before
    public void openMicPanel() throws Exception {
        // frames run only as the test moves the clock: otherwise the button's level animation,
        // fed by the recorder every 100 ms, would keep advancing it
        ShadowChoreographer.setPaused(true);
        com.cysavik.app.DelayedStartup.await();
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550002201");
        other = server.signInByPhone("+15550002202");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chat.getId());
        activity = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment fragment = activity.getChatFragment();
        fragment.micButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        recordView = fragment.attachmentController.audioFragment.recordView;
        assertNotNull(recordView);
    }

    private void touch(int action) {
        // the hit test compares against the button's centre, which is (0, 0) before layout
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        recordView.recordButton.dispatchTouchEvent(event);
        event.recycle();
    }

    private static boolean await(BooleanSupplier probe) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // the app's clock moves along with the test's own
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (probe.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Presses the record button and waits for the microphone to run. */
    private AudioRecorder press() throws InterruptedException {
        AudioRecorder recorder = recordView.recordController;
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(await(() -> recorder.recorder != null
                && shadowOf(recorder.recorder).getState() == ShadowMediaRecorder.STATE_RECORDING));
        return recorder;
    }

    private String seenByOther() throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                .header("Authorization", "Token " + other).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    @Test
    public void heldMicSendsTheRecordedClipToTheOtherMember() throws Exception {
        AudioRecorder recorder = press();
        // the microphone: Robolectric's recorder writes no file, so the clip's bytes are put there
        byte[] clip = "voice clip bytes".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(recorder.outputPath)) {
            out.write(clip);
        }
        Thread.sleep(1100); // the recorder times clips by the wall clock; a second or less is dropped
        touch(MotionEvent.ACTION_UP);

        String[] seen = {""};
        assertTrue(await(() -> {
            try {
                seen[0] = seenByOther();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return seen[0].contains("\"audio\":{");
        }));
        String url = JsonParser.parseString(seen[0]).getAsJsonObject().getAsJsonArray("results")
                .get(0).getAsJsonObject().getAsJsonObject("audio").get("file_url").getAsString();
        byte[] uploaded = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(clip, uploaded);
    }

    @Test
    public void shortOrAbandonedClipIsDroppedAndNothingIsSent() throws Exception {
        // released at once: too short, the file is removed and the user is told
        AudioRecorder recorder = press();
        String shortPath = recorder.outputPath;
        new FileOutputStream(shortPath).close();
        touch(MotionEvent.ACTION_UP);
        assertTrue(await(() -> !recorder.recordingTask.recording));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(shortPath).exists());
        assertEquals(activity.getString(R.string.audio_less_than_1_second), ShadowToast.getTextOfLatestToast());

        // dragged off the button before release: cancelled whatever its length
        ShadowToast.reset();
        Thread.sleep(250); // presses within 200 ms of a release are ignored
        press();
        String dragged = recorder.outputPath;
        new FileOutputStream(dragged).close();
        MotionEvent away = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 5000, 0);
        recordView.recordButton.dispatchTouchEvent(away);
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_UP);
        assertTrue(await(() -> !recorder.recordingTask.recording));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dragged).exists());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // taken away by the system (the gesture cancelled): stopped at once, not left to the limit
        Thread.sleep(250);
        press();
        touch(MotionEvent.ACTION_CANCEL);
        assertTrue("the take stops", await(() -> !recorder.recordingTask.recording));
        assertFalse(recordView.findViewById(R.id.time).isShown());
        assertFalse(seenByOther().contains("\"audio\":{"));
    }
}
