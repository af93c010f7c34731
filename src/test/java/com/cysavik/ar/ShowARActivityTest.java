package com.cysavik.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

/** A received AR message shown in AR, marked played for its sender, with a reply button. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ShowARActivityTest {

    private long me;
    private long friend;
    private String myToken;
    private String friendToken;
    private Chat chat;

    @Before
    public void signIn() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        ArScene.noFrames();
        StubServer server = TestServer.get();
        myToken = server.signInByPhone("+1557" + (System.nanoTime() % 10000000));
        friendToken = server.signInByPhone("+1558" + (System.nanoTime() % 10000000));
        me = server.userIdOf(myToken);
        friend = server.userIdOf(friendToken);
        as(myToken, me);
        chat = ChatRepository.getInstance().fetchChatById(friend);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void as(String token, long id) {
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(id);
    }

    /** An AR message's content: a text and the model with its animations, no media. */
    private static ChatARObject arContent() {
        ChatARObject arObject = new ChatARObject(System.nanoTime() % 1000000000L);
        arObject.setText("look up");
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(Arrays.asList("shy_hi"));
        arObject.addNonSafeArModel(model);
        return arObject;
    }

    /**
     * The friend sends an AR message; the chat sync brings it into this user's cache (once per
     * test class: the sync goes by whole seconds since the last one).
     */
    private Message receivedArMessage() throws Exception {
        ChatARObject arObject = arContent();
        arObject.__setDaoSession(CacheDatabase2.getCallbacks());   // stored as the sender's, with no media
        as(friendToken, friend);
        ApiService.getInstance().postArToChat(chat.getId(), arObject, null, System.currentTimeMillis());
        as(myToken, me);
        new ChatSyncTask(true, false).executeOnAppExecutor(new Void[0]);
        Message incoming = null;
        for (int i = 0; i < 400 && incoming == null; i++) {
            Thread.sleep(50);
            incoming = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(chat.getId()), MessageDao.Properties.Type.eq("ar")).unique();
        }
        assertNotNull("AR message synced", incoming);
        return incoming;
    }

    /** Opens the screen as a tap on the message bubble in the chat does. */
    private static ShowARActivity open(Message message) {
        return open(message.getOwner(), message.getAr_object());
    }

    private static ShowARActivity open(User owner, ChatARObject arObject) {
        Activity chatScreen = Robolectric.buildActivity(Activity.class).setup().get();
        ShowARActivity.start(chatScreen, ARState.SHOWING_RECEIVED_REGULAR_AR_MESSAGE, owner, arObject);
        Intent intent = shadowOf(chatScreen).getNextStartedActivityForResult().intent;
        ShowARActivity activity = Robolectric.buildActivity(ShowARActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void receivedMessageIsShownAndMarkedPlayedForItsSender() throws Exception {
        Message message = receivedArMessage();
        ShowARActivity activity = open(message);
        ShowARViewImpl view = (ShowARViewImpl) activity.game;
        assertEquals(ARState.SHOWING_RECEIVED_REGULAR_AR_MESSAGE, view.state);
        assertEquals("look up", view.chatObject.getText());
        assertTrue("ARCore scene", view.arRenderer instanceof ArSceneRenderer);

        // the scene has placed the model with the message's content
        ArScene.callbacksOf(view.gameController).onModelReady();
        shadowOf(Looper.getMainLooper()).idle();
        boolean played = false;
        for (int i = 0; i < 200 && !played; i++) {
            Thread.sleep(100);
            as(friendToken, friend);
            played = ApiService.getInstance().getMessages(chat.getId(), 10, null).get(0).isPlayedAnyUser();
            as(myToken, me);
        }
        assertTrue("the sender sees it played", played);
    }

    @Test
    public void replyButtonComesAfterAWhileAndAnswersWithReply() throws Exception {
        ShowARActivity activity = open(new User(friend), arContent());
        ArScene.callbacksOf(((ShowARViewImpl) activity.game).gameController).onModelReady();
        shadowOf(Looper.getMainLooper()).idle();
        View reply = activity.findViewById(R.id.reply_btn);
        assertEquals(View.GONE, reply.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, reply.getVisibility());
        com.cysavik.app.AppStartTest.show("show-ar-reply", activity);
        assertEquals(activity.getString(R.string.reply_label), ((android.widget.TextView) reply).getText().toString());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(reply);
        assertTrue(activity.isFinishing());
        assertEquals(228, shadowOf(activity).getResultCode());
    }

    @Test
    public void ownPostShownFromTheWallOffersNoReply() throws Exception {
        ShowARActivity activity = open(new User(me), arContent());
        ArScene.callbacksOf(((ShowARViewImpl) activity.game).gameController).onModelReady();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, activity.findViewById(R.id.reply_btn).getVisibility());
        // its Close closes it
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(activity.findViewById(R.id.editor_close), R.drawable.ic_close_white_24dp);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.editor_close));
        assertTrue(activity.isFinishing());
    }
}
