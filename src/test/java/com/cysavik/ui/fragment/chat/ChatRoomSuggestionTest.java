package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.cysavik.app.AppStartTest;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.chat.SuggestionDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomSuggestionTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * Two strangers to whom the server suggested me open chats with me and write; each room
     * I open from the chat list asks first. In the first, Block closes the room and blacklists him
     * on the server; in the second, "don't suggest me" gives way to the second panel, whose show
     * accepts: a plain chat on the server.
     */
    @Test
    public void aSuggestionChatIsBlockedAndAnotherAccepted() throws Exception {
        screen.signInWithHim("+15550001301", "+15550001302");
        screen.chatId = screen.post("users/" + screen.me + "/chat/suggested/", new JsonObject()).get("id").getAsLong();
        ChatRoomScreen other = new ChatRoomScreen();
        other.him = screen.server.signInByPhone("+15550001303");
        other.chatId = other.post("users/" + screen.me + "/chat/suggested/", new JsonObject()).get("id").getAsLong();
        other.heSays("hi, me too");
        ChatActivity room = screen.openFromChatList("hi, we were suggested");
        SuggestionDialog dialog = ChatRoomScreen.await(() -> room.getChatFragment().suggestionDialog);
        assertNotNull("suggestion dialog", dialog);
        assertTrue(dialog.isShowing());
        dialog.getContentView().clearAnimation(); // its 400 ms fade-in, which a picture drawn by hand doesn't run
        AppStartTest.show("suggestion", dialog.getContentView().getRootView());

        ChatRoomScreen.tap(dialog.getContentView().findViewById(R.id.block_suggest));
        assertTrue(room.isFinishing());
        Request blacklist = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/users/self/blacklist/")
                .header("Authorization", "Token " + TinyDbWrap.getInstance().getAuthToken(false)).build();
        long him = screen.server.userIdOf(screen.him);
        assertNotNull("he is blacklisted", ChatRoomScreen.await(() -> {
            try {
                return new OkHttpClient().newCall(blacklist).execute().body().string().contains("\"id\":" + him);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));

        View row = ChatRoomScreen.await(() -> ChatRoomScreen.chatRow(screen.main.getAllChatsFragment().getView().findViewById(R.id.chats), other.chatId));
        // the suggested chat's row tells of his message, not its words
        assertNotNull(ChatRoomScreen.await(() -> "Sent you a message".equals(((TextView) row.findViewById(R.id.last_message)).getText().toString())));
        ChatRoomScreen.tap(row);
        ChatActivity second = Robolectric.buildActivity(ChatActivity.class, shadowOf(screen.main).getNextStartedActivity()).setup().get();
        SuggestionDialog asks = ChatRoomScreen.await(() -> second.getChatFragment().suggestionDialog);
        asks.getContentView().clearAnimation();
        ChatRoomScreen.tap(asks.getContentView().findViewById(R.id.remove_suggest));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppStartTest.show("suggestion-second", asks.getContentView().getRootView());
        ChatRoomScreen.tap(asks.getContentView().findViewById(R.id.show));
        assertNotNull("accepted", ChatRoomScreen.await(() -> !asks.isShowing()));
        assertTrue(other.get("chats/" + other.chatId + "/").get("inviter").isJsonNull());
        assertFalse(Chat.getChat(other.chatId).isSuggestion());
    }

    /** "Don't suggest me" tapped with no network: the failure is told and the switch turns back on. */
    @Test
    public void removingTheSuggestionWithoutNetworkTellsSoAndKeepsTheSwitchOn() throws Exception {
        screen.signInWithHim("+15550001311", "+15550001312");
        long chatId = screen.post("users/" + screen.me + "/chat/suggested/", new JsonObject()).get("id").getAsLong();
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(ChatRepository.getInstance().getChatById(chatId));
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class,
                new Intent(CysavikApp.getInstance(), ChatActivity.class).putExtra("rtjkdjhsfh", chatId)).setup().get();
        SuggestionDialog asks = ChatRoomScreen.await(() -> room.getChatFragment().suggestionDialog);
        asks.getContentView().clearAnimation();
        shadowOf((ConnectivityManager) CysavikApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChatRoomScreen.tap(asks.getContentView().findViewById(R.id.remove_suggest));
        String failed = room.getString(R.string.error_network_fail);
        assertNotNull(ChatRoomScreen.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(((SwitchCompat) asks.getContentView().findViewById(R.id.suggest_option_switch)).isChecked());
    }
}
