package com.cysavik.ar.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.cysavik.TestServer;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.ARModel;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareChatterChooserActivityTest {

    /**
     * Signs in, stores a one-to-one chat in which a second user has written (the picker lists
     * chats with messages) and returns that user's token.
     */
    public static String signInWithChat(String me, String other) throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn(me);
        String otherToken = server.signInByPhone(other);
        long chatId = ChatRepository.getInstance().fetchChatById(server.userIdOf(otherToken)).getId();
        call(otherToken, "chats/" + chatId + "/messages/text/", "{\"text\":\"hello\"}");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(otherToken));
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(chat.getLastMessage());
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        return otherToken;
    }

    /** A request to the server stand-in as the given user: GET without a body, else POST. */
    public static String call(String token, String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/" + path)
                .header("Authorization", "Token " + token);
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json"), body));
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /** What the AR editor puts together: a text and the model with the animations picked. */
    private static ChatARObject composed() {
        ChatARObject arObject = new ChatARObject();
        arObject.setText("meet me here");
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(Arrays.asList("shy_hi", "zombie"));
        arObject.addNonSafeArModel(model);
        return arObject;
    }

    private ShareChatterChooserActivity picker;

    private ShareFragment openPicker(ChatARObject arObject) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareChatterChooserActivity.class)
                .putExtra("w98r9w789r78w9e87r21", "ar")
                .putExtra("ar_content", arObject);
        picker = Robolectric.buildActivity(ShareChatterChooserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ShareFragment) picker.getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getSimpleName());
    }

    /** Waits (at most 20 s) for the chat list to show a row and taps the first one where it shows. */
    private static void pickFirstChat(ShareFragment fragment) throws Exception {
        RecyclerView list = fragment.contactsList;
        for (int i = 0; i < 200 && fragment.adapter.getItemCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertNotNull("no chat row shown", row);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(row.itemView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anArMessageSharedToAChatReachesTheOtherMember() throws Exception {
        String other = signInWithChat("+15550009101", "+15550009102");
        ShareFragment fragment = openPicker(composed());
        pickFirstChat(fragment);
        assertEquals(1, fragment.chosenUsers.size());
        // the picked chat's chip shows its name
        android.widget.TextView chip = fragment.bottomContent.getChildAt(0).findViewById(R.id.name);
        assertTrue(chip.isShown() && chip.getWidth() > 0 && chip.getText().toString().equals(fragment.chosenUsers.get(0).getName()));
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(fragment.getView().findViewById(R.id.menu_item_accept));
        String seen = "";
        for (int i = 0; i < 200 && !seen.contains("meet me here"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            seen = call(other, "messages/", null);
        }
        assertTrue(seen, seen.contains("\"type\":\"ar\""));
        assertTrue(seen, seen.contains("meet me here"));
        assertTrue(seen, seen.contains("zombie"));
        // once the sent copy is stored, the picker closes and tells the AR editor so (77)
        for (int i = 0; i < 400 && !picker.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(picker.isFinishing());
        assertEquals(77, shadowOf(picker).getResultCode());
    }

    @Test
    public void sendWithNoChatChosenSendsNothing() throws Exception {
        String other = signInWithChat("+15550009103", "+15550009104");
        ShareFragment fragment = openPicker(composed());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(fragment.getView().findViewById(R.id.menu_item_accept));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.chosenUsers.isEmpty());
        assertFalse(picker.isFinishing());
        assertFalse(call(other, "messages/", null).contains("meet me here"));
    }
}
