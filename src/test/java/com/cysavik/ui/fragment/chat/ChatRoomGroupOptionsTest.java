package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.ImageView;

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
import com.cysavik.ui.activity.MainSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
     * In a group I made with him and a third, the options open from the room's title; its
     * media row opens the grid of the group's pictures over them; its members row lists them, only
     * mine, the admin's, marked admin, and the third, picked there, is removed from the group on
     * the server; then I leave it: I pick him as its new admin, and Continue makes him admin on
     * the server before I leave.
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
        screen.heSendsFile("images", "image", ChatRoomScreen.png(64, 48));
        View offered = ChatRoomScreen.await(() -> {
            java.util.List<View> rows = ChatRoomScreen.rows(room, "loaded_image", false);
            return rows.size() == 1 ? rows.get(0).findViewById(R.id.image) : null;
        });
        assertNotNull("his picture shows", offered);
        ChatRoomScreen.tap(offered); // brings it
        assertNotNull(ChatRoomScreen.await(() -> ((ImageView) offered).getDrawable() != null));

        ChatRoomScreen.tap(room.findViewById(R.id.toolbar));
        AppStartTest.show("group-options", room);
        ChatRoomScreen.tap(room.findViewById(R.id.mediafiles));
        RecyclerView grid = room.findViewById(R.id.ui_grid_media_grid);
        View picture = ChatRoomScreen.await(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView cell = grid.getChildAt(i).findViewById(R.id.ui_media_grid_item_image_image);
                Rect at = new Rect();
                if (cell != null && cell.getDrawable() != null && cell.getGlobalVisibleRect(at) && at.width() > 40 && at.height() > 40) return cell;
            }
            return null;
        });
        AppStartTest.show("group-media", room);
        assertNotNull("the group's picture shows in the grid", picture);
        ChatRoomScreen.tap(room.getSupportFragmentManager().findFragmentByTag("GridMediaFragment").getView().findViewById(R.id.back));
        assertNull(room.getSupportFragmentManager().findFragmentByTag("GridMediaFragment"));

        ChatRoomScreen.tap(room.findViewById(R.id.users));
        RecyclerView members = room.findViewById(R.id.contacts);
        View thirdRow = ChatRoomScreen.await(() -> {
            for (int i = 0; i < members.getChildCount(); i++) {
                if (((User) members.getChildAt(i).getTag()).getId() == third) return members.getChildAt(i);
            }
            return null;
        });
        AppStartTest.show("group-members", room);
        // only my row, the admin's, reads "admin"
        for (int i = 0; i < members.getChildCount(); i++) {
            boolean admin = ((User) members.getChildAt(i).getTag()).getId() == screen.me;
            assertEquals("admin mark of row " + i, admin, members.getChildAt(i).findViewById(R.id.admin_mark).isShown());
        }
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

        // back on the options, I, the admin, leave: I pick him as the new admin and Continue
        ChatRoomScreen.tap(room.getSupportFragmentManager().findFragmentById(R.id.root_layout).getView().findViewById(R.id.back));
        View exit = room.findViewById(R.id.exit);
        exit.requestRectangleOnScreen(new Rect(0, 0, exit.getWidth(), exit.getHeight()), true); // scrolls down to it
        ChatRoomScreen.tap(exit);
        ChatRoomScreen.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(MainSettingsActivity.class.getName(), pick.intent.getComponent().getClassName());
        MainSettingsActivity admins = Robolectric.buildActivity(MainSettingsActivity.class, pick.intent).setup().get();
        RecyclerView candidates = admins.findViewById(R.id.contacts);
        long him = screen.server.userIdOf(screen.him);
        View hisRow = ChatRoomScreen.await(() -> {
            for (int i = 0; i < candidates.getChildCount(); i++) {
                if (((User) candidates.getChildAt(i).getTag()).getId() == him) return candidates.getChildAt(i);
            }
            return null;
        });
        assertNotNull("he is listed", hisRow);
        ChatRoomScreen.tap(hisRow);
        AppStartTest.show("group-new-admin", admins);
        ChatRoomScreen.tap(admins.findViewById(R.id.continue_layout));
        assertNotNull("Continue finishes", ChatRoomScreen.await(admins::isFinishing));
        assertEquals(him, screen.get("chats/" + screen.chatId + "/").get("admin").getAsLong());
        shadowOf(room).receiveResult(pick.intent, shadowOf(admins).getResultCode(), shadowOf(admins).getResultIntent());
        assertNotNull("I left the group", ChatRoomScreen.await(() -> {
            try {
                for (com.google.gson.JsonElement u : screen.get("chats/" + screen.chatId + "/").getAsJsonArray("users")) {
                    if (u.getAsJsonObject().get("id").getAsLong() == screen.me) return false;
                }
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
