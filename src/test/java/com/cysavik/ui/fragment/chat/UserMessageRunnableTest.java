package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * A contact (user card) picked for a chat in the forward picker (request 1003) is sent to it: the
 * main screen keeps the contact as the pending id and opens the chat, whose forward step sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessageRunnableTest {

    @Test
    public void pickedContactIsSentToTheChat() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550001431");
        String other = server.signInByPhone("+15550001432");
        long contact = server.userIdOf(server.signInByPhone("+15550001433"));
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(contact));
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);

        MainActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        main.onActivityResult(1003, 1002, new Intent().putExtra("sdew;orijwo;er", chat.getId())
                .putExtra("yrsfsfjkdlfnf,zkf,dzhj", true).putExtra("jqoievnzmnka", contact));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ChatActivity.class, open).create().start().resume();

        String seen = "";
        for (int i = 0; i < 200 && !seen.contains("\"type\":\"user\""); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                    .header("Authorization", "Token " + other).build();
            seen = new OkHttpClient().newCall(request).execute().body().string();
            if (!seen.contains("\"type\":\"user\"")) Thread.sleep(100);
        }
        assertTrue(seen, seen.contains("\"type\":\"user\"") && seen.contains("\"id\":" + contact + ","));
    }
}
