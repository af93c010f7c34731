package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen;
import com.cysavik.ui.view.chat.sticker.StickerPredictionFragment;
import com.cysavik.util.ids.StickerCache2;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomStickerTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Job 28: his sticker and the one I pick in the panel show in the room at the sticker's size. */
    @Test
    public void hisStickerAndMineShowAtTheStickersSize() throws Exception {
        screen.chatWithHim("+15550002801", "+15550002802");
        long pack = screen.server.addStickerPack("Faces", "sticker_hello", "sticker_laugh");
        ChatActivity room = screen.openFromChatList("a sticker");
        // the pack is synced and downloaded in the store, so the panel offers it
        new StickerSyncTask((byte) 0).run();
        StickerCache2.CacheManager.getInstance().markDownloaded(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        JsonObject sticker = new JsonObject();
        sticker.addProperty("sticker_id", screen.server.stickerIdsOf(pack).get(0));
        screen.heSends("sticker", sticker, null);
        View his = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", false).stream().findFirst().orElse(null));
        assertNotNull("his sticker shows", his);

        room.getChatFragment().stickerButton.performClick();
        StickerPanelScreen.idle();
        StickerPanelScreen.choosePack(room, pack);
        StickerPanelScreen.cell(room, 1).performClick();
        // back closes the panel
        room.onBackPressed();
        View mine = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", true).stream().findFirst().orElse(null));
        assertNotNull("my sticker shows", mine);
        int size = room.getResources().getDimensionPixelSize(R.dimen.message_sticker_size);
        for (View row : new View[]{his, mine}) {
            assertEquals(size, row.findViewById(R.id.lists_sticker_and_preview).getHeight());
        }
    }

    /** Job 26: a tap on his sticker opens the prediction ring on the screen; a tap on an answer sends it and closes the ring. */
    @Test
    public void aTapOnHisStickerShowsTheRingWhoseAnswerATapSends() throws Exception {
        screen.chatWithHim("+15550002631", "+15550002632");
        long pack = screen.server.addStickerPack("Asks", "sticker_wonder");
        long answers = screen.server.addStickerPack("Replies", "sticker_happy", "sticker_sad");
        long asked = screen.server.stickerIdsOf(pack).get(0);
        screen.server.setPredictions(asked, screen.server.stickerIdsOf(answers).get(0), screen.server.stickerIdsOf(answers).get(1));
        ChatActivity room = screen.openFromChatList("a question");
        new StickerSyncTask((byte) 0).run();
        JsonObject sticker = new JsonObject();
        sticker.addProperty("sticker_id", asked);
        screen.heSends("sticker", sticker, null);
        View his = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "sticker", false).stream().findFirst().orElse(null));
        assertNotNull("his sticker shows", his);

        ChatRoomScreen.tap(his.findViewById(R.id.lists_sticker_and_preview));
        StickerPredictionFragment ring = ChatRoomScreen.await(() -> (StickerPredictionFragment) room.getSupportFragmentManager()
                .findFragmentByTag(StickerPredictionFragment.class.getName()));
        assertNotNull("the ring opens", ring);
        int[] circles = {R.id.prediction_cirlce_0, R.id.prediction_cirlce_1, R.id.prediction_cirlce_2, R.id.prediction_cirlce_3,
                R.id.prediction_cirlce_4, R.id.prediction_cirlce_5};
        // the ring's intro spin brings its circles in, and his answers' pictures load
        assertNotNull(ChatRoomScreen.await(() -> java.util.Arrays.stream(circles).allMatch(id -> ring.rootView.findViewById(id).getAlpha() == 1f)
                && ((android.widget.ImageView) ring.rootView.findViewById(R.id.prediction_cirlce_1)).getDrawable() != null));
        com.cysavik.app.AppStartTest.show("sticker-prediction-ring", room);
        for (int id : circles) {
            View circle = ring.rootView.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue("circle shows: " + circle, circle.getGlobalVisibleRect(shown) && !shown.isEmpty());
            // his answers' pictures are drawn
            if (id == circles[0] || id == circles[1]) {
                android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                circle.draw(new android.graphics.Canvas(drawn));
                assertNotEquals(0, android.graphics.Color.alpha(drawn.getPixel(circle.getWidth() / 2, circle.getHeight() / 2)));
            }
        }
        View sad = ring.rootView.findViewById(R.id.prediction_cirlce_1);
        ChatRoomScreen.tap(sad);
        assertNotNull("the answer is sent", ChatRoomScreen.await(() -> {
            try {
                return screen.serverMessages().toString().contains("\"sticker_sad\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertNotNull("the ring closes", ChatRoomScreen.await(() -> room.getSupportFragmentManager()
                .findFragmentByTag(StickerPredictionFragment.class.getName()) == null));
    }
}
