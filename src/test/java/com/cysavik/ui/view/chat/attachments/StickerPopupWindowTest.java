package com.cysavik.ui.view.chat.attachments;

import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.idle;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.messagesSeenByOther;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.signInWithChat;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat room's fast-reply button opens the ring of quick stickers, which sends the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class StickerPopupWindowTest {

    @Test
    public void fastReplyRingSendsTheTappedStickerAndBackClosesIt() throws Exception {
        long pack = TestServer.get().addStickerPack("Fast replies", "sticker_laugh");
        long chatId = signInWithChat("+15550002301", pack);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chatId);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume().visible().get();
        idle();

        activity.getChatFragment().fastReplyButton.performClick();
        idle();
        StickerPopupWindow popup = activity.getChatFragment().attachmentController.fastReplyPopup;
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // the ring's stickers open around the button, over the chat
        View laugh = activity.getWindow().getDecorView().findViewWithTag("sticker_laugh");
        assertNotNull(laugh);
        laugh.performClick();
        assertTrue(messagesSeenByOther("sticker_laugh").contains("\"sticker_laugh\""));

        activity.getChatFragment().fastReplyButton.performClick();
        idle();
        popup = activity.getChatFragment().attachmentController.fastReplyPopup;
        assertTrue(popup.isShowing());
        activity.onBackPressed();
        idle();
        assertFalse(popup.isShowing());
    }
}
