package com.cysavik.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.google.gson.JsonElement;
import com.telrorix.presentation.main.EditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * From the app's start (a class of its own: the chat list's memory outlives a test): a
 * chat's camera button opens the editor, whose AR tab makes the AR message that goes to the chat.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChatCameraArTest {

    @Test
    public void arMessageFromTheChatsCameraIsSentToTheChat() throws Exception {
        ChatRoomScreen room = new ChatRoomScreen();
        room.chatWithHim("+15550010032", "+15550010033");
        ChatActivity chat = room.openFromChatList("hello");
        TinyDbWrap.getInstance().putBoolean("sd;njobihunxmsqo48", false);   // the camera's tutorial seen before
        shadowOf(CysavikApp.getInstance()).grantPermissions(EditorView.PERMISSIONS);
        ChatRoomScreen.tap(chat.findViewById(R.id.camera));
        ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
        EditorV2Activity activity = Robolectric.buildActivity(EditorV2Activity.class, opened.intent).setup().get();
        NavigationActivityTest.sendFromArTab((EditorView) activity.getSupportFragmentManager()
                .findFragmentByTag(EditorV2Fragment.class.getSimpleName()).getView());

        assertTrue(activity.isFinishing());
        shadowOf(chat).receiveResult(opened.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // back in the room, the panel the editor kept open is closed (none was open before it) and
        // the messages take the screen again
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(chat, "hello")));
        assertFalse(chat.getChatFragment().footerContainer.isShown());
        assertTrue(chat.findViewById(R.id.messages_list).getHeight() > chat.getWindow().getDecorView().getHeight() / 2);
        assertNotNull(ChatRoomScreen.await(() -> {
            try {
                for (JsonElement message : room.serverMessages()) {
                    if (message.toString().contains("\"type\":\"ar\"") && message.toString().contains("acrobat")) return message;
                }
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
