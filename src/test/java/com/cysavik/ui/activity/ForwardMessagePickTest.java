package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.view.ViewPager;

import com.cysavik.R;
import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Message;
import com.cysavik.ui.fragment.ChatListFragmentTest;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.forward.AbstractForwardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForwardMessagePickTest {

    private static ForwardMessageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardMessageActivity.class)
                .putExtra("jqoievnzmnka", 77L);
        ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pickedChatIsReturnedWithTheMessageToForward() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550000641");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(server.signInByPhone("+15550000642")));

        ForwardMessageActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        AbstractForwardFragment chats = (AbstractForwardFragment) pager.getAdapter().instantiateItem(pager, 0);
        chats.selectChat(chat);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(1002, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(chat.getId().longValue(), result.getLongExtra("sdew;orijwo;er", 0));
        assertTrue(result.getBooleanExtra("yrsfsfjkdlfnf,zkf,dzhj", false));
        assertEquals(77L, result.getLongExtra("jqoievnzmnka", 0));
    }

    static String diag(View v) {
        if (v == null) return "null";
        StringBuilder b = new StringBuilder(v.getClass().getSimpleName() + ":" + v.getHeight() + (v.getVisibility() != 0 ? "g" : "") + "[");
        for (int i = 0; v instanceof android.view.ViewGroup && !(v instanceof RecyclerView) && i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(diag(((android.view.ViewGroup) v).getChildAt(i))).append(",");
        return b.append("]").toString();
    }

    /** The row of the list whose texts hold the given one. */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (ChatListFragmentTest.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Job 17: two messages selected in a room are forwarded: the picker lists my other chat, and
     * the one tapped and confirmed goes back to the room with both messages pending, which the room
     * hands on to the main screen.
     */
    @Test
    public void twoMessagesSelectedInARoomGoToTheChatPicked() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        long me = server.userIdOf(TestServer.signIn("+15550000651"));
        String author = server.signInByPhone("+15550000652");
        long roomId = ChatListFragmentTest.openChat(me, author, "first line");
        ChatListFragmentTest.openChat(me, author, "second line");
        long targetId = ChatListFragmentTest.openChat(me, server.signInByPhone("+15550000653"), "hello");
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(ChatRepository.getInstance().fetchChatById(server.userIdOf(author)));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", roomId);
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        RecyclerView messages = room.getChatFragment().messagesList;
        try { waitFor(() -> rowWith(messages, "first line") != null && rowWith(messages, "second line") != null); }
        catch (AssertionError e) { throw new AssertionError("DIAG h=" + messages.getHeight() + " n=" + messages.getAdapter().getItemCount() + " kids=" + messages.getChildCount() + " texts=" + ChatListFragmentTest.texts(messages) + " attached=" + messages.isAttachedToWindow() + " finishing=" + room.isFinishing() + " frag=" + room.getChatFragment() + " root=" + diag(room.getWindow().getDecorView())); }
        rowWith(messages, "first line").performLongClick();
        rowWith(messages, "second line").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        room.getWindow().getDecorView().findViewById(R.id.resend).performClick();

        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        ForwardMessageActivity picker = Robolectric.buildActivity(ForwardMessageActivity.class, pick).setup().get();
        ViewPager pager = picker.findViewById(R.id.viewpager);
        RecyclerView chats = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.chats);
        waitFor(() -> rowWith(chats, "+15550000653") != null);
        rowWith(chats, "+15550000653").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, shadowOf(picker).getResultCode());
        assertEquals(targetId, shadowOf(picker).getResultIntent().getLongExtra("sdew;orijwo;er", 0));
        List<String> pending = new ArrayList<>();
        for (Message m : CysavikApp.getInstance().pendingMessages) pending.add(m.getText());
        assertEquals(Arrays.asList("first line", "second line"), pending);

        shadowOf(room).receiveResult(pick, 1002, shadowOf(picker).getResultIntent());
        assertTrue(room.isFinishing());
        assertEquals(1002, shadowOf(room).getResultCode());
    }

    @Test
    public void backFirstClosesTheSearchThenCancelsWithoutAPick() {
        ForwardMessageActivity activity = open();
        activity.findViewById(R.id.menu_item_search).performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
