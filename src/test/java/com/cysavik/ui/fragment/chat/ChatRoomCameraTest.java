package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cysavik.app.AppStartTest;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.EditorV2Activity;
import com.telrorix.presentation.main.EditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomCameraTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Taps the room's camera button and closes the editor it opens with nothing sent. */
    private static void cameraAndBack(ChatActivity room) {
        ChatRoomScreen.tap(room.findViewById(R.id.camera));
        ShadowActivity.IntentForResult editor = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(EditorV2Activity.class.getName(), editor.intent.getComponent().getClassName());
        shadowOf(room).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
    }

    /**
     * Back from the camera's editor, the room shows its messages again (the footer the
     * editor kept is closed), and a panel that was open before the camera (the gallery) is back,
     * also after a photo the editor sent while the room's keyboard watcher closed the footer.
     */
    @Test
    public void theRoomAfterItsCameraShowsItsMessagesOrItsPanel() throws Exception {
        screen.chatWithHim("+15550003101", "+15550003102");
        ChatActivity room = screen.openFromChatList("hello");
        TinyDbWrap.getInstance().putBoolean("sd;njobihunxmsqo48", false);   // the camera's tutorial seen before
        shadowOf(CysavikApp.getInstance()).grantPermissions(EditorView.PERMISSIONS);
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "hello")));
        int listHeight = room.findViewById(R.id.messages_list).getHeight();

        cameraAndBack(room);
        assertNotNull(ChatRoomScreen.await(() -> room.findViewById(R.id.messages_list).getHeight() == listHeight));
        AppStartTest.show("room-after-camera", room);
        assertFalse(room.getChatFragment().footerContainer.isShown());
        assertNotNull(ChatRoomScreen.bubble(room, "hello"));

        ChatRoomScreen.tap(room.findViewById(R.id.gallery));
        ChatAttachmentsPresenter panels = room.getChatFragment().attachmentController;
        assertNotNull(ChatRoomScreen.await(() -> panels.galleryFragment.isVisible()));
        cameraAndBack(room);
        assertNotNull(ChatRoomScreen.await(() -> room.getChatFragment().footerContainer.isShown() && panels.galleryFragment.isVisible()));
        AppStartTest.show("room-after-camera-gallery", room);
        assertSame(panels.galleryFragment, panels.currentFragment);
        assertTrue(room.findViewById(R.id.gallery).isSelected());

        // a photo taken with the camera, the gallery open, reaches the chat; one tap on Gallery then shows the panel
        java.io.File photo = new java.io.File(CysavikApp.getInstance().getFilesDir(), "room-camera.png");
        java.nio.file.Files.write(photo.toPath(), ChatRoomScreen.png(64, 48));
        ChatRoomScreen.tap(room.findViewById(R.id.camera));
        ShadowActivity.IntentForResult opened = shadowOf(room).getNextStartedActivityForResult();
        screen.room.pause();
        EditorV2Activity editor = Robolectric.buildActivity(EditorV2Activity.class, opened.intent).setup().get();
        screen.room.stop();
        // its post-processing's Send answers the editor with the photo, which the editor hands on
        editor.onActivityResult(0, 202, new Intent().putExtra("type", "loaded_image").putExtra("path", photo.getPath()));
        screen.room.restart().start();
        shadowOf(room).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        screen.room.resume();
        assertNotNull(ChatRoomScreen.await(() -> {
            try {
                return screen.serverMessages().toString().contains("\"loaded_image\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        AppStartTest.show("room-after-camera-photo", room);
        ChatRoomScreen.tap(room.findViewById(R.id.gallery));
        assertNotNull(ChatRoomScreen.await(() -> room.getChatFragment().footerContainer.isShown() && panels.galleryFragment.isVisible()));
        assertTrue(room.findViewById(R.id.gallery).isSelected());
    }
}
