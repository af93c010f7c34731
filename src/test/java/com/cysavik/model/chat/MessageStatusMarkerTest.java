package com.cysavik.model.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.ReadDao;
import com.cysavik.enums.MessageStatus;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.chat.ChatMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Incoming messages reach the cache by chat sync, and read marks go both ways. */
@RunWith(RobolectricTestRunner.class)
public class MessageStatusMarkerTest {

    private long me;
    private long friend;
    private String myToken;
    private String friendToken;
    private Chat chat;

    @Before
    public void signIn() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        myToken = server.signInByPhone("+1559" + (System.nanoTime() % 10000000));
        friendToken = server.signInByPhone("+1560" + (System.nanoTime() % 10000000));
        me = server.userIdOf(myToken);
        friend = server.userIdOf(friendToken);
        as(myToken, me);
        chat = ChatRepository.getInstance().fetchChatById(friend);
    }

    private static void as(String token, long id) {
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(id);
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        return null;
    }

    private static long readsBy(long user, Message m) {
        return CacheDatabase2.getCallbacks().getReadDao().queryBuilder()
                .where(ReadDao.Properties.Msg_id.eq(m.getInternalId()), ReadDao.Properties.User_id.eq(user)).count();
    }

    @Test
    public void incomingMessageIsSyncedAndItsReadMarkReachesTheServer() throws Exception {
        as(friendToken, friend);
        ApiService.getInstance().postTextToChat(chat.getId(), "ping", System.currentTimeMillis());
        as(myToken, me);

        new ChatSyncTask(true, false).executeOnAppExecutor(new Void[0]);
        Message incoming = await(() -> CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(chat.getId()), MessageDao.Properties.Text.eq("ping")).unique());
        assertNotNull("synced into the cache", incoming);
        assertFalse(incoming.getIs_mine());

        MessageStatusMarker.getInstance().markReadBatch(
                new MessageStatusMarker.ReadMessagesBatch().prepare(Collections.singletonList(incoming), chat));
        assertNotNull("read saved locally", await(() -> readsBy(me, incoming) > 0 ? Boolean.TRUE : null));
        assertTrue(Message.getMessageByServerId(incoming.getId()).isLocalRead());
        assertTrue("server knows it is read", ApiService.getInstance().getMessages(chat.getId(), 10, null).get(0).isReadAnyUser());
    }

    @Test
    public void ownMessagesAreNotMarkedReadAndSenderTakesReceivedReadStatus() throws Exception {
        Message mine = ChatMessages.parseMessage(ApiService.getInstance()
                .postTextToChat(chat.getId(), "mine", System.currentTimeMillis()).toString());
        mine.setIs_mine(true);
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(mine);

        // one's own message gives no read mark to send
        MessageStatusMarker.ReadMessagesBatch batch =
                new MessageStatusMarker.ReadMessagesBatch().prepare(Collections.singletonList(mine), chat);
        assertTrue(batch.readMessages.isEmpty());

        // the friend's read, as the user socket hands it over
        final Message sent = mine;
        MessageStatusMarker.getInstance().handleReceivedStatuses("[\"" + sent.getId() + "\"]",
                "{\"" + friend + "\": " + System.currentTimeMillis() / 1000 + "}", MessageStatus.READ);
        assertNotNull("read by the friend", await(() -> readsBy(friend, sent) > 0 ? Boolean.TRUE : null));
        assertEquals(0, readsBy(me, sent));
    }
}
