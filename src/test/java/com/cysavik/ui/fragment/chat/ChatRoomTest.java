package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.adapter.chat.ChatMessageAdapter;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.ui.fragment.ChatListFragmentTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import java.util.function.Supplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * A chat with a video and two messages he sent within a second before the app started
     * shows both bubbles in the order sent, and an empty input; his video's bubble shows the
     * thumbnail the server gave it at upload.
     */
    @Test
    public void hisTwoMessagesShowAsBubbles() throws Exception {
        screen.chatWithHim("+15550002211", "+15550002212");
        RequestBody upload = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "his.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[2048]))
                .addFormDataPart("duration", "3.0").build();
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/storage/videos/")
                .header("Authorization", "Token " + screen.him).post(upload).build();
        long video = new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject().get("id").getAsLong();
        screen.post("chats/" + screen.chatId + "/messages/video/", new JsonParser().parse("{\"attachment\": {\"video_id\": " + video + "}}").getAsJsonObject());
        screen.heSays("first from him");
        screen.heSays("second from him");
        ChatActivity room = screen.openFromChatList();

        TextView first = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "first from him"));
        TextView second = ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "second from him"));
        assertNotNull(first);
        assertNotNull(second);
        Rect above = new Rect(), below = new Rect();
        first.getGlobalVisibleRect(above);
        second.getGlobalVisibleRect(below);
        assertTrue("his two messages, sent within a second, show in the order sent", above.top < below.top);
        assertEquals("", ((EditText) room.findViewById(R.id.message_input)).getText().toString());
        // on the empty field the fast reply shows, not Send
        assertTrue("the fast reply shows", room.findViewById(R.id.fast_reply).isShown());
        assertFalse("Send shows", room.findViewById(R.id.send_button).isShown());
        String thumbnail = null;
        for (Message m : room.getChatFragment().messageLoader.getMessageList().items) {
            if ("loaded_video".equals(m.getType())) thumbnail = m.getVideo().getThumbnail();
        }
        assertTrue(String.valueOf(thumbnail), String.valueOf(thumbnail).startsWith(System.getProperty("cysavik.server") + "/media/"));
        String shown = thumbnail + "_";
        RecyclerView list = room.findViewById(R.id.messages_list);
        assertNotNull("his video's bubble shows its thumbnail", ChatRoomScreen.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.ImageView picture = list.getChildAt(i).findViewById(R.id.image);
                if (picture != null && picture.getDrawable() != null
                        && com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(shown))) return picture;
            }
            return null;
        }));

        // he sends a contact's card, a sticker with a text and a sticker with a clip: their rows
        // show what the code puts in them, no placeholder words, and the card's Follow follows
        // the contact
        String friend = screen.server.signInByPhone("+15550002213");
        long pack = screen.server.addStickerPack("Faces", "sticker_hello", "sticker_laugh");
        new com.cysavik.asynctask.StickerSyncTask((byte) 0).run();
        com.cysavik.util.ids.StickerPackCache.CacheManager.getInstance().markDownloaded(
                com.cysavik.cache.CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        JsonObject card = new JsonObject();
        card.addProperty("user_id", screen.server.userIdOf(friend));
        screen.heSends("user", card, null);
        JsonObject textSticker = new JsonObject();
        textSticker.addProperty("text", "a sticker says hi");
        JsonObject sticker = new JsonObject();
        sticker.addProperty("sticker_id", screen.server.stickerIdsOf(pack).get(0));
        textSticker.add("attachment", sticker);
        screen.post("chats/" + screen.chatId + "/messages/text_sticker/", textSticker);
        RequestBody clip = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "his.m4a", RequestBody.create(MediaType.parse("audio/mp4"), new byte[512]))
                .addFormDataPart("duration", "2.0").build();
        long audio = new JsonParser().parse(new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/storage/audios/")
                .header("Authorization", "Token " + screen.him).post(clip).build()).execute().body().string()).getAsJsonObject().get("id").getAsLong();
        JsonObject audioSticker = new JsonObject();
        audioSticker.addProperty("sticker_id", screen.server.stickerIdsOf(pack).get(1));
        audioSticker.addProperty("audio_id", audio);
        screen.heSends("audio_sticker", audioSticker, null);

        View clipRow = hisRow(room, "audio_sticker");
        com.cysavik.app.AppStartTest.show("his-clip-sticker", room);
        View textRow = hisRow(room, "text_sticker");
        com.cysavik.app.AppStartTest.show("his-text-sticker", room);
        View cardRow = hisRow(room, "user");
        com.cysavik.app.AppStartTest.show("his-contact-card", room);
        int size = room.getResources().getDimensionPixelSize(R.dimen.message_sticker_size);
        for (View row : new View[]{cardRow, textRow, clipRow}) {
            String words = texts(row, new StringBuilder()).toString();
            assertFalse(words, words.matches("(?s).*\\b(text|date|dots|ok|top info text|display name|status text)\\b.*"));
            if (row != cardRow) assertEquals(size, row.findViewById(R.id.lists_sticker_and_preview).getHeight());
        }
        TextView name = cardRow.findViewById(R.id.display_name);
        assertTrue("the contact's name", name.isShown() && name.getText().length() > 0);
        Rect nameAt = new Rect(), follow = new Rect(), write = new Rect();
        assertTrue(name.getGlobalVisibleRect(nameAt) && cardRow.findViewById(R.id.save).getGlobalVisibleRect(follow)
                && cardRow.findViewById(R.id.item_user_message).getGlobalVisibleRect(write));
        assertFalse(Rect.intersects(nameAt, follow) || Rect.intersects(follow, write));
        ChatRoomScreen.tap(cardRow.findViewById(R.id.save));
        assertNotNull(ChatRoomScreen.await(() -> {
            try {
                return screen.get("users/" + screen.me + "/follows/").toString().contains("\"id\":" + screen.server.userIdOf(friend));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** His row of this message type, once the list is scrolled to it (the room opens at its newest row). */
    private static View hisRow(ChatActivity room, String type) throws InterruptedException {
        View row = ChatRoomScreen.await(() -> {
            ChatMessageAdapter rows = room.getChatFragment().messagesAdapter;
            for (int i = 0; i < rows.getItemCount(); i++) {
                Message m = rows.getMessage(i);
                if (m != null && type.equals(m.getType())) ((RecyclerView) room.findViewById(R.id.messages_list)).scrollToPosition(i);
            }
            return ChatRoomScreen.rows(room, type, false).stream().findFirst().orElse(null);
        });
        assertNotNull(type, row);
        return row;
    }

    private static StringBuilder texts(View view, StringBuilder words) {
        if (!view.isShown()) return words;
        if (view instanceof TextView) words.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), words);
        return words;
    }
}
