package com.cysavik.model.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatCall;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.di.NotificationModule;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.receiver.NotificationReceiver;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.util.chat.ChatMessages;
import com.dalromex.consts.Consts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubserver.StubServer;

/** Chat notifications with a quick-reply action, and their dismissal. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationHelperTest {

    private StubServer server;
    private Chat chat;
    private User sender;
    private NotificationManager manager;

    @Before
    public void signIn() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        String token = TestServer.signIn("+15550006501");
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

    /** A chat's notification keeps its dismissal when a follower's notification is posted after it. */
    @Test
    public void aLaterNotificationLeavesTheChatsDismissal() throws Exception {
        ChatNotificationHelper.notifyUnreadMessages(CysavikApp.getInstance(), sender, true, incoming("two"),
                chat, false, NotificationModule.getChannelId());
        PendingIntent dismissal = shadowOf(manager).getNotification(1000).deleteIntent;
        ChatNotificationHelper.handleNewFollower(sender, CysavikApp.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(dismissal).isCanceled());
        new NotificationReceiver().onReceive(CysavikApp.getInstance(), shadowOf(dismissal).getSavedIntent());
        assertEquals(0, CysavikApp.getInstance().getUnreadCount(1000));
    }

    /** His unread call of the given status, stored as the app stores calls. */
    private Message call(String status) {
        ChatCall call = new ChatCall(ChatMessages.nextLocalId(), "audio", status, 0);
        CacheDatabase2.getCallbacks().getChatCallDao().insertOrReplace(call);
        Message message = incoming(null);
        message.setType("call");
        message.setIs_mine(false);
        message.setCall(call);
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(message);
        return message;
    }

    /** A missed call while an answered one is also unread: the title tells of one missed call. */
    @Test
    public void onlyMissedCallsAreCountedInTheMissedCallTitle() {
        call(Consts.ConferenceStatus.ACCEPTED.getMessageCallStatus());
        Message missed = call(Consts.ConferenceStatus.MISSED.getMessageCallStatus());
        ChatNotificationHelper.notifyUnreadMessages(CysavikApp.getInstance(), sender, true, missed,
                chat, false, NotificationModule.getChannelId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CysavikApp.getInstance().getString(com.cysavik.cnsn.R.string.notif_new_missed_call_title),
                shadowOf(manager).getNotification(1005).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** Waits (at most ten seconds, running the main looper) until the probe gives a value. */
    private static <T> T await(java.util.function.Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        return null;
    }

    private String lastTextInTheChat() {
        try {
            java.util.List<Message> list = ApiService.getInstance().getMessages(chat.getId(), 1, null);
            return list.isEmpty() ? null : list.get(0).getText();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reply typed into the notification comes back to the main screen, which opens the chat
     * with the reply in its input; sent from there it reaches the other member's chat.
     */
    @Test
    public void quickReplyOpensTheChatWithTheReplyAndIsSent() throws Exception {
        ChatNotificationHelper.notifyUnreadMessages(CysavikApp.getInstance(), sender, true, incoming("lunch?"),
                chat, false, NotificationModule.getChannelId());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(shadowOf(manager).getNotification(1000))
                .getActions().get(0);
        Intent replied = shadowOf(reply.getActionIntent()).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("extra_voice_reply", "on my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), replied, typed);

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, replied).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, opened).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = screen.findViewById(com.cysavik.R.id.message_input);
        assertEquals("on my way", input.getText().toString());
        screen.findViewById(com.cysavik.R.id.send_button).performClick();
        assertEquals("on my way", await(this::lastTextInTheChat));
    }

    /**
     * The other member typing (announced by a push) is followed on the chat's socket and shown as
     * a live notification of its own while the app is in the background; cleared text removes it.
     */
    @Test
    public void liveTypingIsShownWhileTheOtherTypes() throws Exception {
        ChatNotificationHelper.handleLiveTypingPush(sender.getId(), chat.getId(), System.currentTimeMillis());
        String url = System.getProperty("cysavik.server").replaceFirst("^http", "ws") + "/ws/1.0/chat/" + chat.getId() + "/";
        java.util.concurrent.BlockingQueue<String> frames = new java.util.concurrent.LinkedBlockingQueue<>();
        WebSocket typist = new OkHttpClient().newWebSocket(new Request.Builder().url(url)
                .header("Authorization", "Token " + server.signInByPhone("+15550006502")).build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        frames.add(text);
                    }
                });
        int id = (int) (1109 + chat.getId());
        try {
            // the app follows the chat once its socket is in the room: the room lists this user online
            String me = String.valueOf(CurrentUser.getCurrentUserId());
            assertNotNull("app in the chat room", await(() -> {
                typist.send("--online--");
                String frame = frames.poll();
                return frame != null && frame.matches(".*\\[(.*,)?" + me + "(,.*)?\\].*") ? frame : null;
            }));
            typist.send("on my w");
            Notification typing = await(() -> shadowOf(manager).getNotification(id));
            assertNotNull("typing shown", typing);
            assertEquals("channel_id_live_typing", typing.getChannelId());
            assertEquals(sender.getName(), typing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("on my w", typing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            typist.send("");
            assertNotNull("cleared text hides it", await(() -> shadowOf(manager).getNotification(id) == null ? Boolean.TRUE : null));
        } finally {
            typist.close(1000, null);
        }
    }
}
