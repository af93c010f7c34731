package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ForwardMessageActivity;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.fragment.forward.AbstractForwardFragment;
import com.cysavik.ui.view.chat.SuggestionDialog;
import com.fenlelix.imagepicker.ui.GalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubserver.StubServer;

/**
 * The chat room's pieces as a user meets them: shared content (job 3), the full-screen gallery
 * (57), the follow banner (20), live typing both ways (19, 65) and a suggestion chat (13).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomOffersTest {

    private static int run;
    private StubServer server;
    private String other;
    private Chat chat;

    @Before
    public void signInWithChat() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        run++;
        TestServer.signIn("+155500023" + run + "1");
        other = server.signInByPhone("+155500023" + run + "2");
        chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(other));
    }

    private ChatActivity openChat() {
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chat.getId());
        return open(open);
    }

    private static ChatActivity open(Intent intent) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Polls up to twenty seconds for a value; the main looper's clock moves along. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 200 && (result = value.get()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return result;
    }

    private String seenBy(String token, String path) {
        try {
            Request request = new Request.Builder().url(System.getProperty("cysavik.server") + path)
                    .header("Authorization", "Token " + token).build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** His messages once the text occurs among them as often as asked. */
    private String otherSees(String text, int times) throws InterruptedException {
        return await(() -> {
            String seen = seenBy(other, "/en/api/2.0/messages/");
            return seen.split(java.util.regex.Pattern.quote(text), -1).length > times ? seen : null;
        });
    }

    /** His socket in the chat, once the app's socket is in the room too; frames he gets land in the queue. */
    private WebSocket hisChatSocket(BlockingQueue<String> frames) throws InterruptedException {
        String url = System.getProperty("cysavik.server").replaceFirst("^http", "ws") + "/ws/1.0/chat/" + chat.getId() + "/";
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url)
                .header("Authorization", "Token " + other).build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(text);
                    }
                });
        String me = String.valueOf(CurrentUser.getCurrentUserId());
        assertNotNull("app in the chat room", await(() -> {
            socket.send("--online--");
            String frame = frames.poll();
            return frame != null && frame.matches(".*\\[(.*,)?" + me + "(,.*)?\\].*") ? frame : null;
        }));
        frames.clear();
        return socket;
    }

    @Test
    public void textSharedFromAnotherAppLandsInTheChosenChat() throws Exception {
        com.cysavik.cache.CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setClass(CysavikApp.getInstance(), NavigationActivity.class);
        MainActivity main = Robolectric.buildActivity(NavigationActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForwardMessageActivity.class.getName(), picker.intent.getComponent().getClassName());

        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, picker.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = forward.findViewById(R.id.viewpager);
        ((AbstractForwardFragment) pager.getAdapter().instantiateItem(pager, 0)).selectChat(chat);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(picker.intent, shadowOf(forward).getResultCode(), shadowOf(forward).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // the main screen's own permission requests come before it
        Intent room = null;
        for (ShadowActivity.IntentForResult next; room == null && (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(ChatActivity.class.getName())) room = next.intent;
        }
        assertNotNull("the chosen chat opens", room);
        open(room);
        assertNotNull(otherSees("\"look at this\"", 1));
        assertEquals(null, CysavikApp.getInstance().externalContent);
    }

    @Test
    public void twoPicturesPickedInTheFullGalleryAreSent() throws Exception {
        ChatActivity activity = openChat();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the in-panel gallery's folder button opens the full-screen gallery
        activity.getChatFragment().attachmentController.galleryFragment.getView().findViewById(R.id.gallery_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());

        // two pictures picked in its pictures tab come back as the gallery returns them
        ArrayList<Uri> picked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick" + i + ".png");
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", picture);
            picked.add(Uri.parse(picture.getPath()));
        }
        Intent result = new Intent().putExtra("f987a9fds7987sdf9a87df8", picked).putExtra("348c7n5938745m89", -1).putExtra("is_video", false);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, result);

        assertNotNull(otherSees("\"type\":\"loaded_image\"", 2));
    }

    @Test
    public void theBannerFollowsTheOtherMember() throws Exception {
        ChatActivity activity = openChat();
        assertTrue("the banner shows", activity.findViewById(R.id.follow_banner).isShown());
        activity.findViewById(R.id.follow_banner).performClick();
        String followed = await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.user_followed), followed);
        String follows = seenBy(other, "/en/api/2.0/users/" + CurrentUser.getCurrentUserId() + "/follows/");
        assertTrue(follows, follows.contains("\"id\":" + server.userIdOf(other)));
    }

    @Test
    public void hisLiveTypingShowsInTheOpenRoom() throws Exception {
        ChatActivity activity = openChat();
        WebSocket his = hisChatSocket(new LinkedBlockingQueue<>());
        try {
            his.send("on my way");
            ChatFragment room = activity.getChatFragment();
            Message live = await(() -> room.liveMessagesAdapter.messages.isEmpty() ? null : room.liveMessagesAdapter.messages.first());
            assertNotNull("his row shown", live);
            assertEquals("on my way", live.getText());
            assertEquals(server.userIdOf(other), live.getInternalId().longValue());
        } finally {
            his.close(1000, null);
        }
    }

    @Test
    public void myTypingReachesHim() throws Exception {
        ChatActivity activity = openChat();
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket his = hisChatSocket(frames);
        try {
            ((EditText) activity.findViewById(R.id.message_input)).setText("hello th");
            String frame = await(() -> {
                String f = frames.poll();
                return f != null && f.contains("hello th") ? f : null;
            });
            assertNotNull("my text on his socket", frame);
            assertTrue(frame, frame.contains("\"user_id\":" + CurrentUser.getCurrentUserId()));
        } finally {
            his.close(1000, null);
        }
    }

    @Test
    public void aSuggestionChatIsAcceptedFromTheRoom() throws Exception {
        // a chat he started as a suggested user names him its inviter
        chat.setInviter(server.userIdOf(other));
        ChatActivity activity = openChat();
        SuggestionDialog dialog = await(() -> activity.getChatFragment().suggestionDialog);
        assertNotNull("suggestion dialog", dialog);
        assertTrue(dialog.isShowing());
        dialog.getContentView().findViewById(R.id.show).performClick();
        assertNotNull("accepted", await(() -> dialog.isShowing() ? null : Boolean.TRUE));
        assertFalse(Chat.getChat(chat.getId()).isSuggestion());
    }
}
