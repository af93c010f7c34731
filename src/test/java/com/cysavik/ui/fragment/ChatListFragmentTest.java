package com.cysavik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.cysavik.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.StoryModel;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.GeneralSettingsActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.activity.ProfileActivity;
import com.cysavik.ui.activity.signin.PrepareUserActivity;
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
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** The chat list's memory outlives a test: the chats one runs first, right after the app's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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
     * A chat that another user opened with me and wrote in shows in my chat list; one
     * opened without a message stays hidden (the list's rule for empty one-to-one chats). A
     * picture the first one posted shows as a story in the strip above the list, after the card
     * that creates one, and a tap on it opens his profile; the AR message he then writes in our
     * chat shows there too, and a tap on it opens it in the AR viewer.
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
        rename(friend, "Anna Berg");
        long chatId = openChat(me, friend, "hi there");
        String other = server.signInByPhone("+15550001304");
        rename(other, "Boris Lund");
        long otherChat = openChat(me, other, "hey");
        long thirdChat = groupWithMe(friend, me, "Book club", "see you at noon");
        long fourthChat = groupWithMe(other, me, "Tea time", "ok");
        ProfileFragmentTest.postPicture(friend);
        long emptyChatId = openChat(me, server.signInByPhone("+15550001303"), null);

        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ChatListFragment page = null;
        boolean listed = false;
        boolean emptyListed = false;
        int n = -1;
        RecyclerView strip = null;
        List<Long> all = java.util.Arrays.asList(chatId, otherChat, thirdChat, fourthChat);
        for (int i = 0; i < 200 && (!listed || strip.getChildCount() < 2 || !listed(main).containsAll(all)); i++) {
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
            if (!listed || strip.getChildCount() < 2 || !listed(main).containsAll(all)) Thread.sleep(50);
        }
        assertNotNull(page);
        assertTrue("chat " + chatId + " is listed among " + n, listed);
        assertFalse(emptyListed);
        RecyclerView list = page.getView().findViewById(R.id.chats);
        // the list shows the four chats at once, each row with its name, last message, date and
        // unread count apart; its first entry and the strip's create card read what they do
        assertTrue(texts(list.getChildAt(0)), texts(list.getChildAt(0)).contains("New group chat"));
        assertTrue(texts(strip.getChildAt(0)), texts(strip.getChildAt(0)).contains("Create AR"));
        // past the list's action rows
        list.scrollBy(0, list.getHeight());
        Object four = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> readableRows(list) >= 4);
        com.cysavik.app.AppStartTest.show("chat-list", main);
        assertNotNull("four chat rows read on the screen", four);
        ChatListAdapter rows = (ChatListAdapter) list.getAdapter();
        int at = rows.getItemCount() - 1;
        while (at >= 0 && (rows.getItemViewType(at) != ChatListAdapter.TYPE_CHAT || rows.getChatter(rows.getItemType(at)).getChat() == null
                || rows.getChatter(rows.getItemType(at)).getChat().getId() != chatId)) at--;
        list.scrollToPosition(at);
        shadowOf(Looper.getMainLooper()).idle();
        String row = texts(list.findViewHolderForAdapterPosition(at).itemView);
        assertTrue("the chat's row shows its last message: " + row, row.contains("hi there"));
        main.findViewById(R.id.tab_chats).performClick();
        android.widget.EditText search = page.getView().findViewById(R.id.search);
        assertTrue("the search field has the focus", search.hasFocus());
        search.setText("an");
        for (int i = 0; i < 400 && listed(main).contains(otherChat); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(listed(main).contains(chatId));
        assertFalse(listed(main).contains(otherChat));
        search.setText("");
        for (int i = 0; i < 400 && !listed(main).contains(otherChat); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(listed(main).containsAll(java.util.Arrays.asList(chatId, otherChat)));
        assertEquals(2, strip.getAdapter().getItemCount());
        // then he writes an AR message in our chat, Boris sends me a photo and a sticker comes in the book club
        post(friend, chatId, "ar", "{\"attachment\": {\"ar_object\": {\"text\": \"look up\", \"ar_models\": [{\"ar_model\": {\"id\": 1}}]}}}");
        long sticker = server.stickerIdsOf(server.addStickerPack("Row pack", 1)).get(0);
        post(other, otherChat, "image", "{\"attachment\": {\"image_url\": \"" + System.getProperty("cysavik.server") + "/media/sticker_previews/" + sticker + "\"}}");
        post(friend, thirdChat, "sticker", "{\"attachment\": {\"sticker_id\": " + sticker + "}}");
        RecyclerView stories = strip;
        assertNotNull("his AR message shows in the strip", com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> stories.getChildCount() == 3));
        // each chat's row names the kind of its last message
        assertNotNull(com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> reads(list, chatId, "AR message")));
        assertNotNull(com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> reads(list, otherChat, "Photo")));
        assertNotNull(com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> reads(list, thirdChat, "Sticker")));
        List<StoryModel> tapped = new ArrayList<>();
        ((StoryAdapter) strip.getAdapter()).getClickSubject().subscribe(c -> tapped.add(c.getStoryModel()));
        NavigationActivity screen = main;
        for (int i = 1; i < 3; i++) {
            com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(strip.getChildAt(i));
            StoryModel story = tapped.get(i - 1);
            assertEquals(server.userIdOf(friend), story.getOwnerId().longValue());
            // his profile story opens his profile, his AR message the AR viewer
            Intent next = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> shadowOf(screen).getNextStartedActivity());
            assertNotNull("the story opened nothing", next);
            if (StoryModel.PROFILE_TYPE.equals(story.getType())) {
                assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(server.userIdOf(friend), next.getLongExtra("jqoievnzmnka", 0));
            } else {
                assertEquals(StoryModel.AR_CONTENT_TYPE, story.getContentType());
                assertEquals(com.cysavik.ar.ShowARActivity.class.getName(), next.getComponent().getClassName());
            }
        }
        assertEquals(2, tapped.stream().map(StoryModel::getType).distinct().count());
    }

    /** The owner makes a group with me on the server and writes in it. */
    private static long groupWithMe(String owner, long me, String name, String text) throws Exception {
        okhttp3.MultipartBody group = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("name", name).addFormDataPart("users", me + "").build();
        String base = System.getProperty("cysavik.server") + "/en/api/2.0/";
        Request create = new Request.Builder().url(base + "chats/").header("Authorization", "Token " + owner).post(group).build();
        long chatId = new JsonParser().parse(new OkHttpClient().newCall(create).execute().body().string()).getAsJsonObject().get("id").getAsLong();
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        new OkHttpClient().newCall(new Request.Builder().url(base + "chats/" + chatId + "/messages/text/").header("Authorization", "Token " + owner)
                .post(RequestBody.create(MediaType.parse("application/json"), message.toString())).build()).execute().close();
        return chatId;
    }

    /** The user sends a message of this kind to the chat on the server. */
    private static void post(String token, long chatId, String kind, String json) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/chats/" + chatId + "/messages/" + kind + "/")
                .header("Authorization", "Token " + token).post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    /** Whether this chat's row shows in the list (scrolled to as a user does) and reads the word. */
    private static boolean reads(RecyclerView list, long chatId, String word) {
        View row = com.cysavik.ui.fragment.chat.ChatRoomScreen.chatRow(list, chatId);
        return row != null && texts(row).contains(word);
    }

    /** The user renames himself on the server, as his profile's edit does. */
    private static void rename(String token, String name) throws Exception {
        Request patch = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/users/self/")
                .header("Authorization", "Token " + token).patch(new okhttp3.FormBody.Builder().add("full_name", name).build()).build();
        new OkHttpClient().newCall(patch).execute().close();
    }

    /** The ids of the chats my chat list shows. */
    private static List<Long> listed(NavigationActivity main) {
        List<Long> ids = new ArrayList<>();
        ChatListFragment page = main.getAllChatsFragment();
        if (page == null || page.getView() == null) return ids;
        RecyclerView list = page.getView().findViewById(R.id.chats);
        for (Chatter c : ((ChatListAdapter) list.getAdapter()).getChatters()) {
            if (c.getChat() != null) ids.add(c.getChat().getId());
        }
        return ids;
    }

    /**
     * How many chat rows lie whole inside the list, with name, last message, date and (for an
     * unread chat) unread count shown side by side and not over each other.
     */
    private static int readableRows(RecyclerView list) {
        android.graphics.Rect inList = new android.graphics.Rect();
        list.getGlobalVisibleRect(inList);
        int readable = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!(row.getTag() instanceof Chatter) || ((Chatter) row.getTag()).getChat() == null) continue;
            boolean unread = ((Chatter) row.getTag()).getSavedCountUnread() > 0;
            int[] ids = unread ? new int[]{R.id.name, R.id.last_message, R.id.date, R.id.new_count} : new int[]{R.id.name, R.id.last_message, R.id.date};
            android.graphics.Rect[] parts = new android.graphics.Rect[ids.length];
            boolean ok = true;
            for (int k = 0; k < ids.length && ok; k++) {
                TextView text = row.findViewById(ids[k]);
                parts[k] = new android.graphics.Rect();
                ok = text.isShown() && text.getText().length() > 0 && text.getGlobalVisibleRect(parts[k])
                        && parts[k].height() == text.getHeight() && inList.contains(parts[k]);
            }
            for (int a = 0; ok && a < ids.length; a++) {
                for (int b = a + 1; b < ids.length; b++) ok &= !android.graphics.Rect.intersects(parts[a], parts[b]);
            }
            if (ok) readable++;
        }
        return readable;
    }

    /** The texts the views under this one show. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Once the chat list has loaded, the tutorial in the settings opens the bot's chat. */
    @Test
    public void tutorialInTheSettingsOpensTheBotChat() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        // a fresh install: the main screen greets in the bot's chat once per install
        TinyDbWrap.getInstance().clearAll();
        TestServer.signIn("+15550001321");
        Robolectric.buildActivity(PrepareUserActivity.class).setup();
        Robolectric.buildActivity(NavigationActivity.class).setup();
        for (int i = 0; i < 400 && (Chat.getTutorChatFromCacheWithValidation() == null || CurrentUser.getCurrentUser() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("the bot's chat is stored", Chat.getTutorChatFromCacheWithValidation());
        assertNotNull("my user is stored", CurrentUser.getCurrentUser());
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // screens the start opened before
        }
        settings.findViewById(R.id.tutorial).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Chat.getTutorChatFromCacheWithValidation().getId().longValue(), next.getLongExtra("rtjkdjhsfh", 0));
    }

    /** The strip's create card, unplayed, draws its stroked ring in white. */
    @Test
    public void stripCreateCardRingIsWhite() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        TestServer.signIn("+15550001316");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ViewGroup card = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> {
            ChatListFragment page = main.getAllChatsFragment();
            RecyclerView strip = page != null && page.getView() != null ? page.getView().findViewById(R.id.stories) : null;
            return strip != null && strip.getChildCount() > 0 ? (ViewGroup) strip.getChildAt(0) : null;
        });
        assertEquals(new android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC),
                ((android.graphics.drawable.LayerDrawable) card.getChildAt(0).getBackground()).getDrawable(0).getColorFilter());
    }

    /**
     * A user the server suggests to me (a stranger I share no chat with) shows as a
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
