package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ARModel;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.chat.ChatMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import stubserver.StubServer;

/** The outgoing queue, as chats hand messages to it through ChatMessages.startSendService. */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    private StubServer server;
    private long chatId;
    private long friend;

    @Before
    public void signIn() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        String token = TestServer.signIn("+1555" + (System.nanoTime() % 10000000));
        friend = server.userIdOf(server.signInByPhone("+1556" + (System.nanoTime() % 10000000)));
        chatId = ApiService.getInstance().createTwosomeChat(friend).getId();
    }

    private static Message text(long chat, String body) {
        Message message = new Message();
        message.setType("text");
        message.setText(body);
        ChatMessages.prepareNewMessage(message, ChatMessages.nextLocalId(), chat);
        return message;
    }

    private String serverIdOfLast() {
        try {
            java.util.List<Message> list = ApiService.getInstance().getMessages(chatId, 10, null);
            return list.isEmpty() ? "none" : list.get(0).getId();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null) return value;
            // the main thread runs meanwhile, as on the device
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits until the app's database pool (one thread) has run everything queued on it so far. */
    private static void drainDatabasePool() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CysavikApp.getInstance().executeOnDatabasePool(done::countDown);
        assertTrue("database pool idle", done.await(10, TimeUnit.SECONDS));
    }

    private static long rows(long internalId) {
        return CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.InternalId.eq(internalId)).count();
    }

    private static File file(String name) throws Exception {
        File file = new File(CysavikApp.getInstance().getCacheDir(), name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes());
        return file;
    }

    /**
     * Sends a message as the chat screen does (prepared under a local id, its row stored, then the
     * queue), and checks that the server got it as this kind and its copy replaced the local row.
     */
    private Message sentAs(String kind, Message message, long localId) throws Exception {
        ChatMessages.prepareNewMessage(message, localId, chatId);
        drainDatabasePool();
        assertEquals(1, rows(localId));
        ChatMessages.startSendService(message, 1023);
        // the server's copy, once its sticker (for the sticker kinds) is stored with it too
        Message copy = await(() -> {
            Message found = rows(localId) == 0 ? CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(chatId), MessageDao.Properties.Type.eq(kind),
                            MessageDao.Properties.Status.eq(2)).unique() : null;
            return found != null && (message.getSticker() == null || found.getSticker() != null) ? found : null;
        });
        assertNotNull(kind + " sent and replaced", copy);
        Message onServer = ApiService.getInstance().getMessages(chatId, 1, null).get(0);
        assertEquals(copy.getId(), onServer.getId());
        assertEquals(kind, onServer.getType());
        return copy;
    }

    @Test
    public void audioImageAndVideoAreUploadedThenPosted() throws Exception {
        long id = ChatMessages.nextLocalId();
        File clip = file("clip.m4a");
        Message voice = new Message();
        voice.setType("audio");
        voice.setLocal_path(clip.getPath());
        voice.setAudio(new ChatAudio(id, clip.getPath(), String.valueOf(System.currentTimeMillis()), 2));
        Message sentVoice = sentAs("audio", voice, id);
        assertEquals(clip.getPath(), sentVoice.getLocal_path());
        // the clip itself was uploaded: the server serves its bytes at the copy's address
        String served = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(sentVoice.getAudio().getFile_url()).build()).execute().body().string();
        assertTrue(served, served.contains("bytes of clip.m4a"));

        // own images keep their path as a file: uri
        Message photo = new Message();
        photo.setType("loaded_image");
        photo.setLocal_path("file://" + file("photo.jpg").getPath());
        assertNotNull(sentAs("loaded_image", photo, ChatMessages.nextLocalId()).getImage().getUrl());

        // a video already transcoded goes straight to the upload, as the chat screen builds it
        ChatVideo video = new ChatVideo();
        video.setDuration(3);
        video.setOriginal_path(file("movie.mp4").getPath());
        video.setDecoded_path(video.getOriginal_path());
        Message movie = new Message();
        movie.setType("loaded_video");
        movie.setLocal_path(video.getOriginal_path());
        movie.setVideo(video);
        Message sent = sentAs("loaded_video", movie, ChatMessages.nextLocalId());
        assertEquals(video.getOriginal_path(), sent.getVideo().getDecoded_path());
        assertNotNull(sent.getVideo().getUid());
    }

    @Test
    public void stickerAndArKindsArePosted() throws Exception {
        List<Sticker> stickers = ApiService.getInstance().getStickers(server.addStickerPack("faces", 3), false);
        String[] kinds = {"sticker", "text_sticker", "audio_sticker"};
        for (int i = 0; i < kinds.length; i++) {
            long id = ChatMessages.nextLocalId();
            Message message = new Message();
            message.setType(kinds[i]);
            message.setSticker(stickers.get(i));
            if (i == 1) message.setText("with a word");
            if (i == 2) message.setAudio(new ChatAudio(id, file("voice.m4a").getPath(), "0", 1));
            Message sent = sentAs(kinds[i], message, id);
            assertEquals(stickers.get(i).getServer_id(), sent.getSticker().getServer_id());
        }

        for (String kind : new String[]{"ar", "geo_ar"}) {
            long id = ChatMessages.nextLocalId();
            ChatARObject arObject = new ChatARObject(id);
            arObject.setText("look up");
            ARModelAttach model = new ARModelAttach();
            model.setAnimations(Arrays.asList("shy_hi"));
            arObject.addNonSafeArModel(model);
            Message message = new Message();
            message.setType(kind);
            message.setAr_object(arObject);
            if (kind.equals("geo_ar")) message.setLocation(new GeoPoint(null, 55.75, 37.62, "square"));
            Message sent = sentAs(kind, message, id);
            assertEquals("look up", sent.getAr_object().getText());
            if (kind.equals("geo_ar")) assertEquals(55.75, sent.getLocation().getLatitude(), 1e-6);
        }
    }

    /** An AR message of a model other than the editor's own (a forwarded one, say) is posted with that model. */
    @Test
    public void arMessageOfAnotherModelIsPostedWithIt() throws Exception {
        long id = ChatMessages.nextLocalId();
        ChatARObject arObject = new ChatARObject(id);
        ARModel zombie = new ARModel();
        zombie.setId(7L);
        zombie.setName("zombie");
        ARModelAttach model = new ARModelAttach();
        model.setAr_model(zombie);
        arObject.addNonSafeArModel(model);
        Message message = new Message();
        message.setType("ar");
        message.setAr_object(arObject);
        sentAs("ar", message, id);
        Message onServer = ApiService.getInstance().getMessages(chatId, 1, null).get(0);
        assertEquals(Long.valueOf(7), onServer.getAr_object().getNonSafeModels().get(0).getAr_model_id());
    }

    /** A geo-AR message stored before it is sent (as while offline) is stored with its place. */
    @Test
    public void unsentGeoArMessageKeepsItsPlace() throws Exception {
        long id = ChatMessages.nextLocalId();
        ChatARObject arObject = new ChatARObject(id);
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(Arrays.asList("shy_hi"));
        arObject.addNonSafeArModel(model);
        Message message = new Message();
        message.setType("geo_ar");
        message.setAr_object(arObject);
        message.setLocation(new GeoPoint(null, 55.75, 37.62, "square"));
        ChatMessages.prepareNewMessage(message, id, chatId);
        drainDatabasePool();
        GeoPoint place = CacheDatabase2.getCallbacks().getGeoPointDao().load(Message.getMessage(id).getGeo_rel_id());
        assertNotNull("its place stored", place);
        assertEquals(55.75, place.getLatitude(), 1e-6);
    }

    @Test
    public void textMessageIsPostedAndReplacedByTheServerCopy() throws Exception {
        Message message = text(chatId, "hello");
        ChatMessages.startSendService(message, 1023);

        Message sent = await(() -> {
            return CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(chatId), MessageDao.Properties.Status.eq(2)).unique();
        });
        assertNotNull("sent copy stored", sent);
        assertTrue(sent.getIs_mine());
        assertEquals("hello", sent.getText());
        assertEquals(sent.getId(), ApiService.getInstance().getMessages(chatId, 10, null).get(0).getId());
    }

    @Test
    public void contactAndForwardedMessagesAreSent() throws Exception {
        Message contact = new Message();
        contact.setType("user");
        User to = new User();
        to.setId(friend);
        contact.setTo(to);
        ChatMessages.prepareNewMessage(contact, ChatMessages.nextLocalId(), chatId);
        ChatMessages.startSendService(contact, 1023);
        assertNotNull("contact sent", await(() -> CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Type.eq("user"), MessageDao.Properties.Status.eq(2)).unique()));

        // a copy of a message, as forwarding builds it: the original's id becomes its forwardId
        Message copy = ChatMessages.parseMessage(ApiService.getInstance()
                .postTextToChat(chatId, "orig", System.currentTimeMillis()).toString());
        String originalId = copy.getId();
        long localId = ChatMessages.nextLocalId();
        copy.setForwardId(originalId);
        copy.setId(String.valueOf(localId));
        copy.setInternalId(localId);
        copy.setTimestamp(System.currentTimeMillis());
        ArrayList<Message> batch = new ArrayList<>();
        batch.add(copy);
        Intent intent = new Intent();
        intent.putExtra("start_type", 1027);
        intent.putParcelableArrayListExtra("messages", batch);
        CysavikApp.getInstance().startServiceWith(intent);
        Message forwarded = await(() -> CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ForwardId.eq(originalId), MessageDao.Properties.Status.eq(2)).unique());
        assertNotNull("forwarded copy stored", forwarded);
        assertEquals("orig", forwarded.getText());
        assertEquals(3, ApiService.getInstance().getMessages(chatId, 10, null).size());
    }

    @Test
    public void failedSendIsKeptAsFailedAndResentByTheSweep() throws Exception {
        // a chat the user is not in: the server answers 404, the message stays with status 1
        Message message = text(987654321L, "lost");
        long localId = message.getInternalId();
        ChatMessages.startSendService(message, 1023);
        // once the failure is stored (the object the sender holds shows it before its row is written)
        Message failed = await(() -> {
            Message m = Message.getMessage(localId);
            return m != null && m.getStatus() == 1 && CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.InternalId.eq(localId), MessageDao.Properties.Status.eq(1)).count() == 1 ? m : null;
        });
        assertNotNull("failed message kept", failed);
        // Message.update() writes on the database pool and then reloads the object, which is the
        // very one the sender and this test hold: let the sender's write of the failure finish
        // first, or its reload can put the old chat back after the move below.
        drainDatabasePool();
        assertEquals(1, CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.InternalId.eq(localId), MessageDao.Properties.Status.eq(1)).count());
        assertEquals(failed.getTimestamp(), failed.getClientCreationTime());

        // moved to a chat the user is in (stored before the retry, so the write can't land after
        // the retry replaced the row), a retry (start type 1025, as the chat screen's resend) sends it
        failed.setChat(chatId);
        failed.update();
        drainDatabasePool();
        com.cysavik.ui.activity.ChatActivity.resendMessage(failed);
        assertNotNull("resent", await(() -> Message.getMessage(localId) == null && rows(localId) == 0 ? Boolean.TRUE : null));
        assertEquals("lost", ApiService.getInstance().getMessages(chatId, 1, null).get(0).getText());
    }

    @Test
    public void unknownStartTypeSendsNothing() throws Exception {
        Message message = text(chatId, "never");
        Intent intent = new Intent();
        intent.putExtra("start_type", 999);
        intent.putExtra("message", message);
        CysavikApp.getInstance().startServiceWith(intent);
        ChatMessages.startSendService(text(chatId, "after"), 1023);
        assertNotNull(await(() -> Message.getMessageByServerId(serverIdOfLast()) == null ? null : Boolean.TRUE));
        for (Message m : ApiService.getInstance().getMessages(chatId, 10, null)) assertEquals("after", m.getText());
    }
}
