package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.app.AppStartTest;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomGroupOptionsTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * Job 16: in a group I made with him and a third, the options open from the room's title, its
     * members row lists them, and the third, picked there, is removed from the group on the server.
     */
    @Test
    public void aGroupsOptionsOpenAndAMemberIsRemoved() throws Exception {
        screen.signInWithHim("+15550001621", "+15550001622");
        long third = screen.server.userIdOf(screen.server.signInByPhone("+15550001623"));
        MultipartBody group = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", "Our group")
                .addFormDataPart("users", screen.server.userIdOf(screen.him) + "").addFormDataPart("users", third + "").build();
        Request create = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/chats/")
                .header("Authorization", "Token " + TinyDbWrap.getInstance().getAuthToken(false)).post(group).build();
        screen.chatId = new com.google.gson.JsonParser().parse(new OkHttpClient().newCall(create).execute().body().string())
                .getAsJsonObject().get("id").getAsLong();
        ChatActivity room = screen.openFromChatList("hi all");
        assertNotNull(ChatRoomScreen.await(() -> ChatRoomScreen.bubble(room, "hi all")));

        ChatRoomScreen.tap(room.findViewById(R.id.toolbar));
        AppStartTest.show("group-options", room);
        ChatRoomScreen.tap(room.findViewById(R.id.users));
        RecyclerView members = room.findViewById(R.id.contacts);
        View thirdRow = ChatRoomScreen.await(() -> {
            for (int i = 0; i < members.getChildCount(); i++) {
                if (((User) members.getChildAt(i).getTag()).getId() == third) return members.getChildAt(i);
            }
            return null;
        });
        AppStartTest.show("group-members", room);
        ChatRoomScreen.tap(thirdRow);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppStartTest.show("group-member-menu", menu.getRootView());
        View remove = menu.getChildAt(4);
        assertEquals("Remove", ((TextView) remove.findViewById(R.id.text)).getText().toString().split(" ")[0]);
        ChatRoomScreen.tap(remove);

        assertNotNull("removed on the server", ChatRoomScreen.await(() -> {
            try {
                for (com.google.gson.JsonElement u : screen.get("chats/" + screen.chatId + "/").getAsJsonArray("users")) {
                    if (u.getAsJsonObject().get("id").getAsLong() == third) return false;
                }
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertNotNull("gone from the members", ChatRoomScreen.await(() -> members.getAdapter().getItemCount() == 2));
    }
}
