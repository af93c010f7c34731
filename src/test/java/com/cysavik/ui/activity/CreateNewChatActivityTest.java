package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.app.AppStartTest;
import com.cysavik.api.ApiService;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.signin.PrepareUserActivity;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.ui.fragment.CreateNewGroupChatFragment;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CreateNewChatActivityTest {

    private StubServer server;
    private String[] friendTokens;
    private User[] friends;

    /** Signs in as the app does (the profile set-up screen loads my user), and follows two people. */
    @Before
    public void signInWithFriends() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        String token = TestServer.signIn("+1555150" + (System.nanoTime() % 10000));
        PrepareUserActivity prepare = Robolectric.buildActivity(PrepareUserActivity.class).setup().get();
        waitFor(() -> prepare.findViewById(R.id.progress).getVisibility() == View.GONE);
        friendTokens = new String[2];
        friends = new User[2];
        for (int i = 0; i < 2; i++) {
            friendTokens[i] = server.signInByPhone("+1555151" + i + (System.nanoTime() % 1000));
            friends[i] = ApiService.getInstance().getUser(server.userIdOf(friendTokens[i]));
            CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(friends[i]);
            AtomicInteger ok = new AtomicInteger();
            FollowedUserRepository.addChannelContact(ok::incrementAndGet, () -> { }, friends[i], () -> { });
            waitFor(() -> ok.get() > 0);
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** The contact list of the screen on top, as laid out on the screen. */
    private static RecyclerView contacts(CreateNewChatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_layout).getView().findViewById(R.id.contacts);
    }

    /** Taps the row of a person in the screen's contact list. */
    private static void tapRow(CreateNewChatActivity activity, User user) throws InterruptedException {
        RecyclerView list = contacts(activity);
        // once the list has settled (a tap while it moves or reloads only stops it)
        ChatRoomScreen.await(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !list.isAnimating() && !list.hasPendingAdapterUpdates());
        View row = list.findViewWithTag(user);
        // scrolls down the list, as a user does, to find him
        for (int i = 0; row == null && i < 20 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
            row = list.findViewWithTag(user);
        }
        assertNotNull("row of " + user.getId() + " among " + list.getChildCount() + " in " + list.getHeight() + " px", row);
        ChatRoomScreen.tap(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's bar shows Back, its title, invite and search or the accept word, apart, and no row of its list reads "admin". */
    private static void barAndRowsRead(CreateNewChatActivity activity, String name) throws Exception {
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.root_layout).getView();
        AppStartTest.show(name, activity);
        for (int id : new int[]{R.id.action_bar_create_chat_back, R.id.action_bar_create_chat_invite, R.id.menu_item_search,
                R.id.back_title_menu, R.id.title, R.id.menu_item_accept}) {
            View control = screen.findViewById(id);
            if (control != null) assertTrue("shown: " + control, control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        }
        NavigationActivityTest.textsApart(screen.findViewById(R.id.createNewChatToolbar));
        RecyclerView list = contacts(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.admin_mark);
            assertTrue("a row reads admin", mark == null || !mark.isShown());
        }
    }

    /** The screen the main screen started last. */
    private static CreateNewChatActivity started(NavigationActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // passes over what else the main screen started (its permission requests)
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(CreateNewChatActivity.class.getName()))) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the new chat screen opened", next);
        CreateNewChatActivity activity = Robolectric.buildActivity(CreateNewChatActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The chat list's "new chat" row makes a chat with the person tapped; its new-group row
     * refuses one member, then makes a named group with the two people tapped.
     */
    @Test
    public void chatListStartsANewChatAndANewGroup() throws Exception {
        assertNotNull("signed-in user is stored", CurrentUser.getCurrentUser());
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            ChatListFragment page = main.getAllChatsFragment();
            list[0] = page != null && page.getView() != null ? page.getView().findViewById(R.id.chats) : null;
            return list[0] != null && list[0].getChildCount() >= 2;
        });
        ChatRoomScreen.tap(list[0].getChildAt(1));
        CreateNewChatActivity chat = started(main);
        barAndRowsRead(chat, "new-chat");
        // its Invite reads Invite and opens the invite screen
        View page = chat.getSupportFragmentManager().findFragmentById(R.id.root_layout).getView();
        ChatRoomScreen.showsWord(page.findViewById(R.id.action_bar_create_chat_invite), R.drawable.icons_invite_friend_3x);
        ChatRoomScreen.tap(page.findViewById(R.id.action_bar_create_chat_invite));
        assertEquals(com.cysavik.ui.activity.invite.InviteActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // its Search opens the search field under the bar; a typed text shows Clear, which clears it
        ChatRoomScreen.tap(page.findViewById(R.id.menu_item_search));
        android.widget.EditText field = page.findViewById(R.id.search_edit_text);
        field.setText("zz");
        AppStartTest.show("new-chat-search", chat);
        assertTrue(field.isShown());
        ChatRoomScreen.showsWord(page.findViewById(R.id.search_delete_button), R.drawable.word_clear);
        ChatRoomScreen.tap(page.findViewById(R.id.search_delete_button));
        assertEquals("", field.getText().toString());
        tapRow(chat, friends[0]);
        waitFor(chat::isFinishing);
        assertEquals(320, shadowOf(chat).getResultCode());
        long twosomeId = shadowOf(chat).getResultIntent().getLongExtra("rtjkdjhsfh", 0);
        String twosome = chatsSeenBy(friendTokens[0]);
        assertTrue(twosome, twosome.contains("\"id\":" + twosomeId) && twosome.contains("\"twosome\""));

        // once the list holds the new chat and has settled (a tap while it moves only stops it)
        assertNotNull("the list holds the new chat, settled", ChatRoomScreen.await(() -> ((com.cysavik.ui.adapter.chat.ChatListAdapter) list[0].getAdapter()).getChatters().stream()
                .anyMatch(c -> c.getChat() != null && c.getChat().getId() == twosomeId)
                && list[0].getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !list[0].isAnimating() && !list[0].hasPendingAdapterUpdates() && list[0].getChildAt(0).getTop() == 0));
        ChatRoomScreen.tap(list[0].getChildAt(0));
        CreateNewChatActivity activity = started(main);
        CreateNewGroupChatFragment group = (CreateNewGroupChatFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CreateNewGroupChatFragment.class.getName());
        // the name field is empty and says what goes in it; the name is typed into it
        android.widget.EditText name = group.chatHeader.getChatNameEditText();
        assertEquals("", name.getText().toString());
        assertEquals(activity.getString(R.string.chat_name_hint), name.getHint().toString());
        ChatRoomScreen.tap(name);
        name.getText().insert(Math.max(0, name.getSelectionStart()), "Book club");
        tapRow(activity, friends[0]);
        barAndRowsRead(activity, "new-group");
        assertEquals("Create group", ((android.widget.TextView) group.toolbar.findViewById(R.id.menu_item_accept_text)).getText().toString());
        assertEquals(1, group.chosenUsers.size());
        // the picked member's chip shows his name, and Remove beside his avatar; a tap there takes him out again
        com.cysavik.ui.view.chat.contacts.SelectedContactView chip = activity.getWindow().getDecorView().findViewWithTag(friends[0].getChoosableId());
        android.widget.TextView chipName = chip.findViewById(R.id.name);
        assertTrue(chipName.isShown() && chipName.getWidth() > 0);
        assertEquals(friends[0].getName(), chipName.getText().toString());
        ChatRoomScreen.showsWord(chip.closeButton, R.drawable.word_remove);
        android.graphics.Rect face = new android.graphics.Rect(), remove = new android.graphics.Rect();
        chip.findViewById(R.id.view_selected_contact_avatar).getGlobalVisibleRect(face);
        chip.closeButton.getGlobalVisibleRect(remove);
        assertTrue("Remove beside the avatar, whole: " + face, face.height() == face.width() && !android.graphics.Rect.intersects(face, remove));
        ChatRoomScreen.tap(chip.closeButton);
        waitFor(group.chosenUsers::isEmpty);
        tapRow(activity, friends[0]);
        View accept = group.getView().findViewById(R.id.menu_item_accept);
        ChatRoomScreen.tap(accept); // one member is refused
        assertEquals(activity.getString(R.string.select_participants), ShadowToast.getTextOfLatestToast());
        tapRow(activity, friends[1]);
        ChatRoomScreen.tap(accept);
        waitFor(activity::isFinishing);
        assertEquals(320, shadowOf(activity).getResultCode());
        long chatId = shadowOf(activity).getResultIntent().getLongExtra("rtjkdjhsfh", 0);
        String seen = chatsSeenBy(friendTokens[1]);
        assertTrue(seen, seen.contains("\"id\":" + chatId) && seen.contains("\"name\":\"Book club\""));
    }

    private static String chatsSeenBy(String token) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/chats/")
                .header("Authorization", "Token " + token).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }
}
