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

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.fragment.ChatListFragmentTest;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Text and a picture shared from another app go, through the main screen and the chat picker, to the
 * chosen chat. The room's other pieces have a class each (ChatRoom*Test): the chat list's memory
 * outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChatRoomOffersTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    @Test
    public void textAndPictureSharedFromAnotherAppLandInTheChosenChat() throws Exception {
        screen.signInWithHim("+15550002311", "+15550002312");
        screen.chatId = ChatListFragmentTest.openChat(screen.me, screen.him, "hello");
        shadowOf(CysavikApp.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // the other app shares its picture as content://, which is no file
        android.net.Uri picture = android.net.Uri.parse("content://other.app.files/pictures/42");
        shadowOf(CysavikApp.getInstance().getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(ChatRoomScreen.png(32, 24)));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look at this")
                .putExtra(Intent.EXTRA_STREAM, picture)
                .setClass(CysavikApp.getInstance(), NavigationActivity.class);
        MainActivity main = Robolectric.buildActivity(NavigationActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForwardMessageActivity.class.getName(), picker.intent.getComponent().getClassName());

        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, picker.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = forward.findViewById(R.id.viewpager);
        RecyclerView chats = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.chats);
        View row = ChatRoomScreen.await(() -> ChatRoomScreen.chatRow(chats, screen.chatId));
        assertNotNull("the chat shows in the picker", row);
        row.performClick();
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
        Robolectric.buildActivity(ChatActivity.class, room).setup();
        assertNotNull("the text and the picture reach the chat", ChatRoomScreen.await(() -> {
            try {
                String seen = "";
                for (JsonElement m : screen.serverMessages()) seen += m + "\n";
                return seen.contains("\"look at this\"") && seen.contains("\"loaded_image\"") ? seen : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertEquals(null, CysavikApp.getInstance().externalContent);
    }
}
