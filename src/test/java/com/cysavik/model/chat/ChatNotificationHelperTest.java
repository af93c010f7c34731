package com.cysavik.model.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.di.NotificationModule;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.receiver.NotificationReceiver;
import com.cysavik.util.chat.ChatMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Job 65: chat notifications with a quick-reply action, and their dismissal. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationHelperTest {

    private Chat chat;
    private User sender;
    private NotificationManager manager;

    @Before
    public void signIn() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+15550006501");
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(server.userIdOf(token));
        long other = server.userIdOf(server.signInByPhone("+15550006502"));
        chat = ChatRepository.getInstance().fetchChatById(other);
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        sender = ApiService.getInstance().getUser(other);
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(sender);
        manager = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Message incoming(String text) {
        Message message = new Message();
        message.setType("text");
        message.setText(text);
        ChatMessages.prepareNewMessage(message, ChatMessages.nextLocalId(), chat.getId());
        message.setOwner_rel_id(sender.getId());
        return message;
    }

    @Test
    public void incomingTextIsNotifiedWithAQuickReply() {
        ChatNotificationHelper.notifyUnreadMessages(CysavikApp.getInstance(), sender, true, incoming("see you at 8"),
                chat, false, NotificationModule.getChannelId());
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(manager).getNotification(1000);
        assertNotNull(posted);
        assertEquals(NotificationModule.getChannelId(), posted.getChannelId());
        assertEquals(sender.getName(), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("see you at 8", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the watch page carries a reply action whose typed text comes back under the reply key
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(posted).getActions().get(0);
        RemoteInput input = reply.getRemoteInputs()[0];
        assertEquals("extra_voice_reply", input.getResultKey());
        Intent sent = shadowOf(reply.getActionIntent()).getSavedIntent();
        assertEquals(chat.getId().longValue(), sent.getLongExtra("rtjkdjhsfh", -1));
        assertTrue(sent.getBooleanExtra("yglaldlc", false));
    }

    @Test
    public void dismissingTheNotificationClearsItsUnreadCount() {
        ChatNotificationHelper.notifyUnreadMessages(CysavikApp.getInstance(), sender, true, incoming("one"),
                chat, false, NotificationModule.getChannelId());
        assertEquals(1, CysavikApp.getInstance().getUnreadCount(1000));
        Intent deleted = shadowOf(shadowOf(manager).getNotification(1000).deleteIntent).getSavedIntent();
        new NotificationReceiver().onReceive(CysavikApp.getInstance(), deleted);
        assertEquals(0, CysavikApp.getInstance().getUnreadCount(1000));

        // a new follower gets its own notification: call back and message, but no chat reply
        ChatNotificationHelper.handleNewFollower(sender, CysavikApp.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        Notification follower = shadowOf(manager).getNotification(1002);
        assertEquals(2, follower.actions.length);
        assertTrue(new NotificationCompat.WearableExtender(follower).getActions().isEmpty());
    }
}
