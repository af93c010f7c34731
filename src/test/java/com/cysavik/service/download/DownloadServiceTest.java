package com.cysavik.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.model.chat.MessageProcessor;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.exception.DuplicateDownloadException;
import com.cysavik.service.download.tasks.MessageDownloadTask;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * DownloadClient binds DownloadService, which fetches a message's media from the URL the
 * server gave for the upload into the message's media file, and tells the task's subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private DownloadClient client;

    @Before
    public void bindTheService() {
        // a bind reaches the real service (created with its Dagger injection), not a fake binder
        System.setProperty("robolectric.bindRealServices", "true");
        client = new DownloadClient(app); // as AppModule.provideDownloadClient builds it
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restore() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void voiceMessageIsDownloadedIntoItsMediaFile() throws Exception {
        StubServer server = TestServer.get();
        String alice = server.signInByPhone("+447000300001");
        String bob = server.signInByPhone("+447000300002");
        ApiService api = ApiService.getInstance();
        // Alice records a voice message and sends it to Bob
        byte[] voice = new byte[40_000];
        new Random(7).nextBytes(voice);
        File recording = new File(app.getCacheDir(), "voice.m4a");
        Files.write(recording.toPath(), voice);
        TinyDbWrap.getInstance().setAuthToken(alice);
        JsonObject upload = api.uploadAudio(recording.getPath(), 2.5f);
        Chat chat = api.createTwosomeChat(server.userIdOf(bob));
        api.postAudioToChat(chat.getId(), upload.get("id").getAsLong(), System.currentTimeMillis());

        // Bob's app gets it from the history and stores it, its audio not yet on the device
        TinyDbWrap.getInstance().setAuthToken(bob);
        TinyDbWrap.getInstance().setUserId(server.userIdOf(bob));
        Message received = api.getMessages(chat.getId(), 10, null).get(0);
        MessageProcessor.getInstance().processMessages(new MessageProcessor.MessageBatch(received));
        Message message = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Id.eq(received.getId())).unique();
        File media = AppUtils.getMediaFile(message.getAudio().getId().toString(), "audio");
        media.delete();

        AtomicReference<String> outcome = new AtomicReference<>();
        client.addTask(new MessageDownloadTask(message, observer(outcome), false));
        waitFor(() -> outcome.get() != null);

        assertEquals("complete", outcome.get());
        assertArrayEquals(voice, Files.readAllBytes(media.toPath()));
        Message saved = CacheDatabase2.getCallbacks().getMessageDao().load(message.getInternalId());
        assertEquals(media.getPath(), saved.getLocal_path());
    }

    @Test
    public void messageWithNothingToFetchIsRefusedAsDuplicate() throws Exception {
        Message text = new Message(1L);
        text.setId("m1");
        text.setType("text");
        AtomicReference<String> outcome = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        client.addTask(new MessageDownloadTask(text, new ProgressObserver<Integer>() {
            @Override
            public void onError(Throwable e) {
                error.set(e);
                outcome.set("error");
            }
        }, false));
        waitFor(() -> outcome.get() != null);
        assertTrue(String.valueOf(error.get()), error.get() instanceof DuplicateDownloadException);
    }

    private static ProgressObserver<Integer> observer(AtomicReference<String> outcome) {
        return new ProgressObserver<Integer>() {
            @Override
            public void onComplete() {
                outcome.set("complete");
            }

            @Override
            public void onError(Throwable e) {
                outcome.set("error " + e);
            }
        };
    }

    /** The download runs on background threads and reports on the main looper: up to 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
