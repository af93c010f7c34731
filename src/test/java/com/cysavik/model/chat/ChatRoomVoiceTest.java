package com.cysavik.model.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.widget.TextView;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cysavik.app.AppStartTest;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.view.AudioRecordView;
import com.cysavik.ui.view.chat.bubble.AudioMessageViewHolder;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomVoiceTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** He records a voice note: its clip is uploaded and posted to the chat. */
    private void heSendsVoice(byte[] clip) throws Exception {
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "his.m4a", RequestBody.create(MediaType.parse("audio/mp4"), clip))
                .addFormDataPart("duration", "2.0").build();
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/storage/audios/")
                .header("Authorization", "Token " + screen.him).post(upload).build();
        long id = new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject().get("id").getAsLong();
        JsonObject attachment = new JsonObject();
        attachment.addProperty("audio_id", id);
        JsonObject message = new JsonObject();
        message.add("attachment", attachment);
        screen.post("chats/" + screen.chatId + "/messages/audio/", message);
    }

    /** Holds the mic panel's record button for a clip with these bytes, then lets go. */
    private static void record(AudioRecordView recordView, byte[] clip, long heldMillis) throws Exception {
        AudioRecorder recorder = recordView.recordController;
        touch(recordView, MotionEvent.ACTION_DOWN);
        assertNotNull(ChatRoomScreen.await(() -> recorder.recorder != null
                && shadowOf(recorder.recorder).getState() == ShadowMediaRecorder.STATE_RECORDING));
        assertTrue("the take's time shows", recordView.findViewById(R.id.time).isShown());
        // the microphone: Robolectric's recorder writes no file, so the clip's bytes are put there
        try (FileOutputStream out = new FileOutputStream(recorder.outputPath)) {
            out.write(clip);
        }
        runsOn(heldMillis); // the recorder times clips by the wall clock; a second or less is dropped
        touch(recordView, MotionEvent.ACTION_UP);
        assertNotNull(ChatRoomScreen.await(() -> !recorder.recordingTask.recording));
        runsOn(300); // presses within 200 ms of a release are ignored
    }

    /** The app runs on as on a phone for this long by the wall clock: its main loop and clock keep moving. */
    private static void runsOn(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** All rows of mine of this type on the screen read "sent", and there are this many. */
    private static boolean allRead(ChatActivity room, String type, int count) {
        RecyclerView list = room.findViewById(R.id.messages_list);
        java.util.Set<Integer> sent = new java.util.HashSet<>();
        for (View row : ChatRoomScreen.rows(room, type, true)) {
            if (!"sent".equals(((TextView) row.findViewById(R.id.ok)).getText().toString())) return false;
            sent.add(list.getChildAdapterPosition(row));
        }
        return sent.size() == count;
    }

    private static void touch(AudioRecordView recordView, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, recordView.recordButton.getCenterX(), recordView.recordButton.getCenterY(), 0);
        recordView.recordButton.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The voice row on the screen for a message of mine or his, once its play button shows whole. */
    private static View voiceRow(ChatActivity room, boolean mine) {
        RecyclerView list = room.findViewById(R.id.messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            View play = holder.itemView.findViewById(R.id.play);
            Rect shown = new Rect();
            if (holder instanceof AudioMessageViewHolder && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                    && ((AudioMessageViewHolder) holder).message.getIs_mine() == mine
                    && play.isShown() && play.getGlobalVisibleRect(shown) && shown.height() == play.getHeight()) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Taps the row's play button where its word shows: the player plays the row's own clip, whose bytes this gives. */
    private static byte[] playsFromItsRow(ChatActivity room, boolean mine) throws Exception {
        View row = ChatRoomScreen.await(() -> voiceRow(room, mine));
        assertNotNull(row);
        ChatRoomScreen.showsWord(row.findViewById(R.id.play), R.drawable.play_sound_mine);
        ChatRoomScreen.tap(row.findViewById(R.id.play));
        shadowOf(Looper.getMainLooper()).idle();
        ChatRoomScreen.showsWord(row.findViewById(R.id.play), R.drawable.pause_sound_mine);
        Message message = ((AudioMessageViewHolder) ((RecyclerView) row.getParent()).getChildViewHolder(row)).message;
        MediaPlayer player = VoiceMessagePlayer.getInstance().player;
        assertNotNull(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(message.getLocal_path()), shadowOf(player).getDataSource());
        return Files.readAllBytes(new File(message.getLocal_path()).toPath());
    }

    @After
    public void restore() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Two voice notes recorded in the room are sent and both their rows read "sent"; mine and his play from their rows. */
    @Test
    public void recordedNotesAreSentAndMineAndHisPlay() throws Exception {
        // frames run only as the polls move the clock: the record button's level animation would
        // otherwise keep the main looper busy
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen.chatWithHim("+15550002251", "+15550002252");
        ChatActivity room = screen.openFromChatList("say something");
        // Robolectric binds services only when told to: the client the app made at its start has
        // none, so the room gets one made as AppModule makes it, bound to the real DownloadService
        System.setProperty("robolectric.bindRealServices", "true");
        room.getChatFragment().downloadClient = new DownloadClient(RuntimeEnvironment.getApplication());
        assertNotNull(ChatRoomScreen.await(() -> room.getChatFragment().micButton.getHeight() > 0));
        ChatRoomScreen.tap(room.getChatFragment().micButton);
        AudioRecordView recordView = ChatRoomScreen.await(() -> {
            AudioRecordView panel = room.getChatFragment().attachmentController.audioFragment.recordView;
            return panel != null && panel.recordButton.getHeight() > 0 ? panel : null;
        });
        assertNotNull(recordView);
        // the panel shows its hint and the record button apart, no placeholder words, and no
        // time or permission prompt before a take
        AppStartTest.show("voice-panel", room);
        assertEquals("Hold the button to record a voice message", ((TextView) recordView.findViewById(R.id.help)).getText().toString());
        Rect help = new Rect(), button = new Rect();
        assertTrue(recordView.findViewById(R.id.help).getGlobalVisibleRect(help));
        assertTrue(recordView.recordButton.isShown() && recordView.recordButton.getGlobalVisibleRect(button));
        assertFalse(Rect.intersects(help, button));
        assertFalse(recordView.findViewById(R.id.time).isShown());
        assertFalse(recordView.findViewById(R.id.stub).isShown());
        // the takes are held while the app runs on: the first one's row is on the list, and its send
        // may come back, while the second is recorded
        record(recordView, "my first clip".getBytes("UTF-8"), 2600);
        record(recordView, "my second clip".getBytes("UTF-8"), 1800);
        assertNotNull(ChatRoomScreen.await(() -> {
            int mine = 0;
            try {
                for (JsonElement e : screen.serverMessages()) {
                    JsonObject m = e.getAsJsonObject();
                    if (m.get("type").getAsString().equals("audio") && m.get("owner_id").getAsLong() == screen.me) mine++;
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return mine == 2 ? true : null;
        }));

        room.onBackPressed(); // the voice panel closes, and the room's list shows its rows
        // both rows of mine read "sent" once their sends came back, and so does a text sent after them
        assertNotNull("both takes read sent", ChatRoomScreen.await(() -> allRead(room, "audio", 2)));
        screen.typeAndSend(room, "after the notes");
        assertNotNull("the text after them reads sent", ChatRoomScreen.await(() -> allRead(room, "text", 1) && allRead(room, "audio", 2)));

        byte[] his = "his clip".getBytes("UTF-8");
        heSendsVoice(his);
        assertArrayEquals(his, playsFromItsRow(room, false));
        String mine = new String(playsFromItsRow(room, true), "UTF-8");
        assertTrue(mine, mine.equals("my first clip") || mine.equals("my second clip"));
    }
}
