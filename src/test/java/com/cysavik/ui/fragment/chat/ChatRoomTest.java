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
     * Job 14: a chat with a video and two messages he sent within a second before the app started
     * shows both bubbles in the order sent, and an empty input; his video's bubble shows the
     * thumbnail the server gave it at upload (job 58).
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
    }
}
