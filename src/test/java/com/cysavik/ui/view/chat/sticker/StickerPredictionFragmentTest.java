package com.cysavik.ui.view.chat.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.PredictionCircleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * The prediction ring over a chat sticker. The sticker and its predicted answers come
 * from the server stand-in (REST getSticker) when the device has no predictions for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerPredictionFragmentTest {

    private static String otherToken;

    private static ChatActivity openChat(String phone) throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn(phone);
        otherToken = server.signInByPhone(phone + "9");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(otherToken));
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chat.getId());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static StickerPredictionFragment ring(ChatActivity activity) {
        return (StickerPredictionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StickerPredictionFragment.class.getName());
    }

    private static Sticker circleSticker(StickerPredictionFragment ring, int circle) {
        return (Sticker) ring.rootView.findViewById(new int[]{R.id.prediction_cirlce_0, R.id.prediction_cirlce_1,
                R.id.prediction_cirlce_2, R.id.prediction_cirlce_3, R.id.prediction_cirlce_4, R.id.prediction_cirlce_5}[circle]).getTag();
    }

    /** A tap on the centre of one circle of the ring, as the finger would give it. */
    private static void tapCircle(ChatActivity activity, StickerPredictionFragment ring, int circle) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        PredictionCircleLayout layout = ring.rootView.findViewById(R.id.main_circle_layout);
        View item = layout.getChildAt(circle);
        float x = (item.getLeft() + item.getRight()) / 2f;
        float y = (item.getTop() + item.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String messagesSeenByOther(String expected) throws Exception {
        String seen = "";
        for (int i = 0; i < 200 && !seen.contains(expected); i++) {
            Thread.sleep(100);
            idle();
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                    .header("Authorization", "Token " + otherToken).build();
            seen = new OkHttpClient().newCall(request).execute().body().string();
        }
        return seen;
    }

    @Test
    public void ringShowsTheServersPredictionsAndTappingOneSendsIt() throws Exception {
        StubServer server = TestServer.get();
        long pack = server.addStickerPack("Questions", "sticker_wonder");
        ChatActivity activity = openChat("+15550002601");
        new StickerSyncTask((byte) 0).run();
        long asked = server.stickerIdsOf(pack).get(0);
        // answers the device has not synced yet: they come with REST getSticker
        long answers = server.addStickerPack("Answers", "sticker_happy", "sticker_sad");
        long happy = server.stickerIdsOf(answers).get(0);
        long sad = server.stickerIdsOf(answers).get(1);
        server.setPredictions(asked, happy, sad);

        Sticker sticker = CacheDatabase2.getCallbacks().getStickerDao().load(asked);
        activity.onPredictionRequested(new Event.StickerEvent(sticker, 100, 400, 120, ""));
        waitFor(() -> ring(activity) != null);
        StickerPredictionFragment ring = ring(activity);
        assertEquals(Long.valueOf(happy), circleSticker(ring, 0).getServer_id());
        assertEquals(Long.valueOf(sad), circleSticker(ring, 1).getServer_id());
        assertNull(circleSticker(ring, 2));
        // the predictions are kept on the device for the next time
        assertEquals(2, CacheDatabase2.getCallbacks().getStickerDao().load(asked).getPredictionIdList().size());

        tapCircle(activity, ring, 1);
        assertTrue(messagesSeenByOther("sticker_sad").contains("\"sticker_sad\""));
        waitFor(() -> ring(activity) == null);
    }

    /**
     * A sticker answered with one picked from the gallery (the ring's last circle) counts once on
     * the device; the second time that answer is sent to the server (REST changePrediction), whose
     * sticker, now predicting it first, replaces the one kept on the device.
     */
    @Test
    public void anAnswerPickedTwiceFromTheGalleryBecomesTheFirstPrediction() throws Exception {
        StubServer server = TestServer.get();
        long pack = server.addStickerPack("Moods", "sticker_hmm", "sticker_yes", "sticker_no");
        long asked = server.stickerIdsOf(pack).get(0);
        long yes = server.stickerIdsOf(pack).get(1);
        long no = server.stickerIdsOf(pack).get(2);
        server.setPredictions(asked, no);
        ChatActivity activity = openChat("+15550002621");
        new StickerSyncTask((byte) 0).run();
        com.cysavik.database2.StickerDao stickers = CacheDatabase2.getCallbacks().getStickerDao();
        com.cysavik.database2.StickerPredictionCounterDao counters = CacheDatabase2.getCallbacks().getStickerPredictionCounterDao();
        for (int time = 1; time <= 2; time++) {
            activity.onPredictionRequested(new Event.StickerEvent(stickers.load(asked), 100, 400, 120, ""));
            waitFor(() -> ring(activity) != null);
            tapCircle(activity, ring(activity), 5);
            assertEquals(Long.valueOf(asked), activity.pendingSticker.getServer_id());
            // the answer picked in the gallery
            activity.sendSticker(stickers.load(yes), false);
            waitFor(() -> counters.queryBuilder().count() == 1);
            if (time == 1) assertEquals(java.util.Arrays.asList(no), stickers.load(asked).getPredictionIdList());
        }
        waitFor(() -> stickers.load(asked).getPredictionIdList().size() == 2);
        assertEquals(java.util.Arrays.asList(yes, no), stickers.load(asked).getPredictionIdList());
    }

    @Test
    public void stickerUnknownToTheServerShowsANetworkErrorAndNoRing() throws Exception {
        ChatActivity activity = openChat("+15550002611");
        Sticker unknown = new Sticker(987654L, "sticker_unknown", 987650L, null, null, true, 0, null, null);
        CacheDatabase2.getCallbacks().getStickerDao().insertOrReplace(unknown);
        activity.onPredictionRequested(new Event.StickerEvent(unknown, 100, 400, 120, ""));
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_network_fail);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ring(activity));
    }
}
