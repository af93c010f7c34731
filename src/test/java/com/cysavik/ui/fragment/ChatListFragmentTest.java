package com.cysavik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.cysavik.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cysavik.cnsn.R;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
import com.cysavik.ui.adapter.story.StoryAdapter;
import com.cysavik.profile.presentation.ui.ProfileFragmentTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** The chat list's memory outlives a test: the chats one runs first, right after the app's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /** Another user opens a one-to-one chat with me on the server and, when given, writes in it. */
    public static long openChat(long me, String other, String text) throws Exception {
        String base = System.getProperty("cysavik.server") + "/en/api/2.0/";
        MediaType json = MediaType.parse("application/json");
        Request open = new Request.Builder().url(base + "users/" + me + "/chat/").header("Authorization", "Token " + other)
                .post(RequestBody.create(json, "{}")).build();
        String chat = new OkHttpClient().newCall(open).execute().body().string();
        long chatId = new JsonParser().parse(chat).getAsJsonObject().get("id").getAsLong();
        if (text != null) {
            JsonObject message = new JsonObject();
            message.addProperty("text", text);
            Request send = new Request.Builder().url(base + "chats/" + chatId + "/messages/text/").header("Authorization", "Token " + other)
                    .post(RequestBody.create(json, message.toString())).build();
            new OkHttpClient().newCall(send).execute().close();
        }
        return chatId;
    }

    /**
     * Job 13: a chat that another user opened with me and wrote in shows in my chat list; one
     * opened without a message stays hidden (the list's rule for empty one-to-one chats). A
     * picture the first one posted shows as a story in the strip above the list, after the card
     * that creates one, and a tap on it hands that story on.
     */
    @Test
    public void chatAndStoryOnTheServerShowInTheList() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+15550001301");
        long me = server.userIdOf(token);
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(me);
        String friend = server.signInByPhone("+15550001302");
        long chatId = openChat(me, friend, "hi there");
        ProfileFragmentTest.postPicture(friend);
        long emptyChatId = openChat(me, server.signInByPhone("+15550001303"), null);

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ChatListFragment page = null;
        boolean listed = false;
        boolean emptyListed = false;
        int n = -1;
        RecyclerView strip = null;
        for (int i = 0; i < 200 && (!listed || strip.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            page = main.getAllChatsFragment();
            if (page != null && page.getView() != null) {
                RecyclerView list = page.getView().findViewById(R.id.chats);
                strip = page.getView().findViewById(R.id.stories);
                n = ((ChatListAdapter) list.getAdapter()).getChatters().size();
                for (Chatter c : ((ChatListAdapter) list.getAdapter()).getChatters()) {
                    listed |= c.getChat() != null && c.getChat().getId() == chatId;
                    emptyListed |= c.getChat() != null && c.getChat().getId() == emptyChatId;
                }
            }
            if (!listed || strip.getChildCount() < 2) Thread.sleep(50);
        }
        assertNotNull(page);
        assertTrue("chat " + chatId + " is listed among " + n, listed);
        assertFalse(emptyListed);
        assertEquals(2, strip.getAdapter().getItemCount());
        List<Long> tapped = new ArrayList<>();
        ((StoryAdapter) strip.getAdapter()).getClickSubject().subscribe(c -> tapped.add(c.getStoryModel().getOwnerId()));
        strip.getChildAt(1).performClick();
        assertEquals(Collections.singletonList(server.userIdOf(friend)), tapped);
    }

    /**
     * Job 13: a user the server suggests to me (a stranger I share no chat with) shows as a
     * suggestion row above the chats of my list, with his name.
     */
    @Test
    public void suggestedUserShowsAboveTheChats() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550001311");
        long stranger = server.userIdOf(server.signInByPhone("+15550001312"));

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        String shown = null;
        for (int i = 0; i < 400 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ChatListFragment page = main.getAllChatsFragment();
            RecyclerView list = page != null && page.getView() != null ? page.getView().findViewById(R.id.chats) : null;
            for (int pos = 0; list != null && pos < list.getAdapter().getItemCount(); pos++) {
                ChatListAdapter adapter = (ChatListAdapter) list.getAdapter();
                if (adapter.getItemViewType(pos) == ChatListAdapter.TYPE_SUGGESTION && adapter.getSuggestUser(pos).getId() == stranger) {
                    shown = adapter.getSuggestUser(pos).getName();
                }
            }
            if (shown == null) Thread.sleep(50);
        }
        assertEquals("+15550001312", shown);
    }
}
