package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.fragment.forward.AbstractForwardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * Job 3: text shared from another app goes, through the main screen and the chat picker, to the
 * chosen chat. The room's other pieces have a class each (ChatRoom*Test): the chat list's memory
 * outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomOffersTest {

    private StubServer server;
    private String other;
    private Chat chat;

    @Before
    public void signInWithChat() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        TestServer.signIn("+15550002311");
        other = server.signInByPhone("+15550002312");
        chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
    }

    private static ChatActivity open(Intent intent) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Polls up to twenty seconds for a value; the main looper's clock moves along. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 200 && (result = value.get()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return result;
    }

    private String seenBy(String token, String path) {
        try {
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + path)
                    .header("Authorization", "Token " + token).build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** His messages once the text occurs among them as often as asked. */
    private String otherSees(String text, int times) throws InterruptedException {
        return await(() -> {
            String seen = seenBy(other, "/en/api/2.0/messages/");
            return seen.split(java.util.regex.Pattern.quote(text), -1).length > times ? seen : null;
        });
    }

    @Test
    public void textSharedFromAnotherAppLandsInTheChosenChat() throws Exception {
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setClass(CysavikApp.getInstance(), NavigationActivity.class);
        MainActivity main = Robolectric.buildActivity(NavigationActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForwardMessageActivity.class.getName(), picker.intent.getComponent().getClassName());

        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, picker.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = forward.findViewById(R.id.viewpager);
        ((AbstractForwardFragment) pager.getAdapter().instantiateItem(pager, 0)).selectChat(chat);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(picker.intent, shadowOf(forward).getResultCode(), shadowOf(forward).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // the main screen's own permission requests come before it
        Intent room = null;
        for (ShadowActivity.IntentForResult next; room == null && (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(ChatActivity.class.getName())) room = next.intent;
        }
        assertNotNull("the chosen chat opens", room);
        open(room);
        assertNotNull(otherSees("\"look at this\"", 1));
        assertEquals(null, CysavikApp.getInstance().externalContent);
    }
}
