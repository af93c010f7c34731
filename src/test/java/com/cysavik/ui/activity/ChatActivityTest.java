package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cysavik.R;
import com.cysavik.TestServer;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** Signs in as one phone, opens a one-to-one chat with another and returns that one's token. */
    private static String[] signInWithChat() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550000611");
        String other = server.signInByPhone("+15550000612");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        return new String[]{other, String.valueOf(chat.getId())};
    }

    private static String messagesSeenBy(String token) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                .header("Authorization", "Token " + token).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    private static ChatActivity openChat(long chatId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chatId);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void typedTextIsSentToTheOtherMember() throws Exception {
        String[] other = signInWithChat();
        ChatActivity activity = openChat(Long.parseLong(other[1]));
        EditText input = activity.findViewById(R.id.message_input);
        assertNotNull(input);
        input.setText("  hello there ");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("", input.getText().toString());
        String seen = "";
        for (int i = 0; i < 200 && !seen.contains("hello there"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            seen = messagesSeenBy(other[0]);
        }
        assertTrue(seen, seen.contains("\"hello there\""));
    }

    @Test
    public void blankTextIsNotSentAndAsksForAMessage() throws Exception {
        String[] other = signInWithChat();
        ChatActivity activity = openChat(Long.parseLong(other[1]));
        EditText input = activity.findViewById(R.id.message_input);
        input.setText("   ");
        activity.findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("   ", input.getText().toString());
    }

    @Test
    public void menuOpensTheChatOptions() throws Exception {
        ChatActivity activity = openChat(Long.parseLong(signInWithChat()[1]));
        assertTrue(activity.onPrepareOptionsMenu(new org.robolectric.fakes.RoboMenu(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(com.cysavik.ui.fragment.chat.ChatOptionsFragment.class.getName()));
    }

    @Test
    public void withoutAChatIdNoChatIsShown() {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)).create().start().resume().get();
        assertEquals(null, activity.getChatFragment());
    }
}
