package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.sticker.StickerPredictionFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** In the room (a class of its own: the room opens once in a class). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomStickerRingTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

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
        tapHisStickerAndAnswer(room, his);
    }

    /** Whether the circle draws a picture (its middle is not see-through). */
    private static boolean drawn(View circle) {
        if (circle.getWidth() == 0) return false;
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        circle.draw(new android.graphics.Canvas(drawn));
        return android.graphics.Color.alpha(drawn.getPixel(circle.getWidth() / 2, circle.getHeight() / 2)) != 0;
    }

    /** A tap on his sticker shows the ring's circles with his answers' pictures; a tap on the second sends it and closes the ring. */
    private void tapHisStickerAndAnswer(ChatActivity room, View his) throws Exception {
        ChatRoomScreen.tap(his.findViewById(R.id.lists_sticker_and_preview));
        StickerPredictionFragment ring = ChatRoomScreen.await(() -> (StickerPredictionFragment) room.getSupportFragmentManager()
                .findFragmentByTag(StickerPredictionFragment.class.getName()));
        assertNotNull("the ring opens", ring);
        int[] circles = {R.id.prediction_cirlce_0, R.id.prediction_cirlce_1, R.id.prediction_cirlce_2, R.id.prediction_cirlce_3,
                R.id.prediction_cirlce_4, R.id.prediction_cirlce_5};
        // the ring's intro spin brings its circles in on the screen, and his answers' pictures load
        assertNotNull("the circles show with his answers' pictures", ChatRoomScreen.await(() -> java.util.Arrays.stream(circles).allMatch(id -> {
            View circle = ring.rootView.findViewById(id);
            android.graphics.Rect shown = new android.graphics.Rect();
            return circle.getAlpha() > 0f && circle.getGlobalVisibleRect(shown) && !shown.isEmpty();
        }) && drawn(ring.rootView.findViewById(R.id.prediction_cirlce_0)) && drawn(ring.rootView.findViewById(R.id.prediction_cirlce_1))));
        com.cysavik.app.AppStartTest.show("sticker-prediction-ring", room);
        ChatRoomScreen.tap(ring.rootView.findViewById(R.id.prediction_cirlce_1));
        screen.assertSent("sticker_sad");
        assertNotNull("the ring closes", ChatRoomScreen.await(() -> room.getSupportFragmentManager()
                .findFragmentByTag(StickerPredictionFragment.class.getName()) == null));
        // the room offers the fast reply on its empty field, and takes text again
        assertTrue("the fast reply shows", room.findViewById(R.id.fast_reply).isShown());
        assertFalse("Send shows", room.findViewById(R.id.send_button).isShown());
        screen.typeAndSend(room, "after the ring");
    }

}
