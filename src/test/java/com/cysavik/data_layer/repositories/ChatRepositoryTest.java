package com.cysavik.data_layer.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NoChangesException;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.interactor.ChatterListParams;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.StubServer;

/** The chat calls other jobs use: create, admins, mute, clear, leave, delete. */
@RunWith(RobolectricTestRunner.class)
public class ChatRepositoryTest {

    private StubServer server;
    private long me;
    private User friend;
    private String friendToken;

    @Before
    public void signIn() {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        String token = server.signInByPhone("+1557" + (System.nanoTime() % 10000000));
        me = server.userIdOf(token);
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(me);
        friendToken = server.signInByPhone("+1558" + (System.nanoTime() % 10000000));
        friend = new User();
        friend.setId(server.userIdOf(friendToken));
    }

    private Chat group() throws ApiException {
        ArrayList<User> users = new ArrayList<>();
        users.add(friend);
        return ChatRepository.getInstance().createGroupChat("Team", null, users);
    }

    @Test
    public void groupChatIsCreatedStoredAndHandsAdminOver() throws Exception {
        Chat chat = group();
        Chat stored = Chat.getChat(chat.getId());
        assertNotNull(stored);
        assertTrue(stored.isGroup());
        assertEquals("Team", stored.getName());
        assertEquals(Long.valueOf(me), stored.getAdmin());

        ChatRepository.getInstance().removeUserFromChatAsync(chat.getId(), friend).blockingGet();
        assertEquals(friend.getId(), Chat.getChat(chat.getId()).getAdmin());
        // no longer the admin: the server refuses a second hand-over and nothing changes here
        try {
            ChatRepository.getInstance().removeUserFromChatAsync(chat.getId(), friend).blockingGet();
            fail("a non-admin handed the chat over");
        } catch (RuntimeException expected) {
            assertEquals(friend.getId(), Chat.getChat(chat.getId()).getAdmin());
        }
    }

    @Test
    public void nextPageFollowsTheFirstAndEndsWhenNoneIsLeft() throws Exception {
        group();
        ChatRepository.getInstance().getChatterList(new ChatterListParams(Provider.API_FIRST_PAGE)).blockingFirst();
        // the server holds all my chats on page 1 and names no next page
        try {
            ChatRepository.getInstance().getChatterList(new ChatterListParams(Provider.API_NEXT_PAGE)).blockingFirst();
            fail("page 1 was loaded again as the next page");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof NoChangesException);
        }
    }

    @Test
    public void muteIsStoredPerChat() throws Exception {
        Chat chat = group();
        assertTrue(ChatRepository.getInstance().setDisturbAsync(chat, 12345L).blockingGet());
        assertEquals(12345L, TinyDbWrap.getInstance().getLong("mmmhgffda" + chat.getChatterId(), 0));
    }

    @Test
    public void clearLeaveAndDeleteReachServerAndCache() throws Exception {
        Chat chat = group();
        long chatId = chat.getId();
        ApiService.getInstance().postTextToChat(chatId, "hi", System.currentTimeMillis());
        Message local = new Message();
        local.setInternalId(-9001L);
        local.setId("-9001");
        local.setType("text");
        local.setChat(chatId);
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(local);

        ChatRepository.getInstance().clearChatHistory(chat);
        assertTrue(ApiService.getInstance().getMessages(chatId, 10, null).isEmpty());
        assertEquals(0, CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(chatId)).count());

        ChatRepository.getInstance().leaveChat(Chat.getChatWithUsers(chatId)).blockingGet();
        for (User u : Chat.getChatWithUsers(chatId).getUserList()) assertFalse(u.getId() == me);
        try {
            ApiService.getInstance().getChatById(chatId);
            fail("still a member after leaving");
        } catch (ApiException expected) {
        }

        Chat other = group();
        ChatRepository.getInstance().deleteChat(other).blockingGet();
        assertNull(Chat.getChat(other.getId()));
    }
}
