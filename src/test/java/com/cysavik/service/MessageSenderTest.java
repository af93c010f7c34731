package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.chat.ChatMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Job 18: the outgoing queue, as chats hand messages to it through ChatMessages.startSendService. */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    private long chatId;
    private long friend;

    @Before
    public void signIn() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+1555" + (System.nanoTime() % 10000000));
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(server.userIdOf(token));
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
            Thread.sleep(50);
        }
        return null;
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
        Message failed = await(() -> {
            Message m = Message.getMessage(localId);
            return m != null && m.getStatus() == 1 ? m : null;
        });
        assertNotNull("failed message kept", failed);
        assertEquals(failed.getTimestamp(), failed.getClientCreationTime());

        // moved to a chat the user is in, a retry (start type 1025, as the chat screen's resend) sends it
        failed.setChat(chatId);
        failed.update();
        com.cysavik.ui.activity.ChatActivity.resendMessage(failed);
        assertNotNull("resent", await(() -> Message.getMessage(localId) == null ? Boolean.TRUE : null));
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
