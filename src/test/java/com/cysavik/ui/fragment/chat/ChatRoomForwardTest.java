package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.cysavik.app.AppStartTest;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.activity.NavigationActivityTest;
import com.cysavik.ui.fragment.ChatListFragmentTest;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomForwardTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** The row of the list that holds this view. */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /**
     * Two messages selected in a room (a long press on one bubble, a tap on the other) are
     * forwarded with the selection bar's forward button: the picker is searched for my other chat,
     * whose row is tapped while searching and confirmed, the main screen opens that chat, and its
     * other member finds both messages there on the server.
     */
    @Test
    public void twoMessagesSelectedInARoomAreForwardedToAnotherChat() throws Exception {
        screen.chatWithHim("+15550001711", "+15550001712");
        ChatRoomScreen target = new ChatRoomScreen();
        target.him = screen.server.signInByPhone("+15550001713");
        target.chatId = ChatListFragmentTest.openChat(screen.me, target.him, "hello");
        ChatActivity room = screen.openFromChatList("first line", "second line");

        rowOf(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "first line"))).performLongClick();
        rowOf(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "second line"))).performClick();
        AppStartTest.show("chat-selection", room);
        ChatRoomScreen.tap(room.getWindow().getDecorView().findViewById(R.id.resend));

        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        ForwardMessageActivity picker = Robolectric.buildActivity(ForwardMessageActivity.class, pick.intent).setup().get();
        ViewPager pager = picker.findViewById(R.id.viewpager);
        // the tabs read Chats and Contacts, apart; Contacts tapped where it shows turns to its page
        View tabs = picker.findViewById(R.id.sliding_tabs);
        AppStartTest.show("forward-tabs", picker);
        NavigationActivityTest.textsApart(tabs);
        int[] titles = ((com.cysavik.ui.adapter.tabs.MainPagerAdapter) pager.getAdapter()).titleIds;
        ChatRoomScreen.tap(NavigationActivityTest.word(tabs, titles[1]));
        assertEquals(1, pager.getCurrentItem());
        ChatRoomScreen.tap(NavigationActivityTest.word(tabs, titles[0]));
        assertEquals(0, pager.getCurrentItem());
        RecyclerView chats = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.chats);
        assertNotNull("my other chat shows in the picker", ChatRoomScreen.await(() -> ChatRoomScreen.chatRow(chats, target.chatId)));
        ChatRoomScreen.tap(picker.findViewById(R.id.menu_item_search));
        ((EditText) picker.findViewById(R.id.search_edit_text)).setText("+15550001713");
        View row = ChatRoomScreen.await(() -> ChatRoomScreen.chatRow(chats, screen.chatId) == null ? ChatRoomScreen.chatRow(chats, target.chatId) : null);
        assertNotNull("my other chat shows while searching, this one not", row);
        AppStartTest.show("forward-search", picker);
        ChatRoomScreen.tap(row);
        ChatRoomScreen.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // the room hands the pick on to the main screen, which opens the chosen chat
        shadowOf(room).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(1002, shadowOf(room).getResultCode());
        shadowOf(screen.main).receiveResult(room.getIntent(), shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent chosen = null;
        for (ShadowActivity.IntentForResult next; chosen == null && (next = shadowOf(screen.main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getBooleanExtra("xcbwaahjjtgfd", false)) chosen = next.intent;
        }
        assertNotNull("the chosen chat opens", chosen);
        Robolectric.buildActivity(ChatActivity.class, chosen).setup();

        assertNotNull("both messages reach the other chat", ChatRoomScreen.await(() -> {
            try {
                String seen = "";
                for (JsonElement m : target.serverMessages()) seen += m + "\n";
                return seen.contains("first line") && seen.contains("second line") ? seen : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
