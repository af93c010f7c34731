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
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.adapter.chat.ChatListAdapter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubserver.StubServer;

/**
 * The chat room as a user meets it: from the app's start (signed in, main screen, chat list) a tap
 * on a chat opens it on the start command's screen, where its bubbles are laid out. Each job's test
 * is a class of its own: the chat list's memory outlives a test.
 */
public class ChatRoomScreen {

    public StubServer server;
    public long me;
    public String him;
    public long chatId;
    /** The main screen the room was opened from. */
    public NavigationActivity main;
    /** The room opened from it, to take through its lifecycle. */
    public org.robolectric.android.controller.ActivityController<ChatActivity> room;

    /** Signs me in and lets him open a one-to-one chat with me on the server. */
    public void chatWithHim(String myPhone, String hisPhone) throws Exception {
        signInWithHim(myPhone, hisPhone);
        chatId = ChatListFragmentTest.openChat(me, him, null);
    }

    /** Signs me in, and him on the server (his token is the one the calls here carry). */
    public void signInWithHim(String myPhone, String hisPhone) {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        server = TestServer.get();
        me = server.userIdOf(TestServer.signIn(myPhone));
        him = server.signInByPhone(hisPhone);
    }

    /** He writes a text in the chat. */
    public void heSays(String text) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        post("chats/" + chatId + "/messages/text/", message);
    }

    /** He uploads a file to the server's storage (images, videos) and sends it in the chat as a message of this kind. */
    public void heSendsFile(String storage, String kind, byte[] data) throws Exception {
        JsonObject attachment = new JsonObject();
        attachment.addProperty(kind + "_id", heUploads(storage, kind, data));
        heSends(kind, attachment, null);
    }

    /** He uploads a file to the server's storage (images, videos) and gives back its id there. */
    public long heUploads(String storage, String kind, byte[] data) throws Exception {
        RequestBody file = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "his." + (kind.equals("image") ? "png" : "mp4"), RequestBody.create(MediaType.parse("application/octet-stream"), data)).build();
        Request upload = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/storage/" + storage + "/")
                .header("Authorization", "Token " + him).post(file).build();
        return new JsonParser().parse(new OkHttpClient().newCall(upload).execute().body().string()).getAsJsonObject().get("id").getAsLong();
    }

    /** He sends a message of this kind (sticker, ar, geo_ar, ...) with this attachment, and this location if given. */
    public void heSends(String kind, JsonObject attachment, JsonObject location) throws Exception {
        JsonObject message = new JsonObject();
        message.add("attachment", attachment);
        if (location != null) message.add("location", location);
        post("chats/" + chatId + "/messages/" + kind + "/", message);
    }

    /** A plain PNG picture of this size. */
    public static byte[] png(int width, int height) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Waits for the room to start an activity of this class (passing over others it started), and gives back its intent. */
    public static android.content.Intent started(ChatActivity room, Class<?> activity) throws InterruptedException {
        return await(() -> {
            for (android.content.Intent next; (next = shadowOf(room).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) return next;
            }
            return null;
        });
    }

    /** The room's laid-out rows (shown, with a height) whose messages are of this type and owner, oldest first. */
    public static java.util.List<View> rows(ChatActivity room, String type, boolean mine) {
        RecyclerView list = room.findViewById(R.id.messages_list);
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Message message = room.getChatFragment().messagesAdapter.getMessage(list.getChildAdapterPosition(row));
            if (message != null && type.equals(message.getType()) && message.getIs_mine() == mine && row.getHeight() > 0 && row.isShown()) rows.add(row);
        }
        return rows;
    }

    public JsonObject post(String path, JsonObject body) throws Exception {
        Request send = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/" + path)
                .header("Authorization", "Token " + him)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        return new JsonParser().parse(new OkHttpClient().newCall(send).execute().body().string()).getAsJsonObject();
    }

    /** The chat's messages as the server holds them, newest first (his view). */
    public Iterable<JsonElement> serverMessages() throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/chats/" + chatId + "/messages/")
                .header("Authorization", "Token " + him).build();
        return new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonArray();
    }

    /**
     * In the chat picker that the first activity opened for a result, taps the target chat's row and
     * OK; the pick goes down the activities (each started by the next for its result) to the main
     * screen, and the chat it opens with the message is shown.
     */
    public void forwardTo(ChatRoomScreen target, android.app.Activity... below) throws InterruptedException {
        android.app.Activity above = Robolectric.buildActivity(com.cysavik.ui.activity.ForwardMessageActivity.class,
                shadowOf(below[0]).peekNextStartedActivityForResult().intent).setup().get();
        android.support.v4.view.ViewPager pager = above.findViewById(R.id.viewpager);
        RecyclerView chats = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.chats);
        tap(await(() -> chatRow(chats, target.chatId)));
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        java.util.List<android.app.Activity> chain = new java.util.ArrayList<>(java.util.Arrays.asList(below));
        chain.add(main);
        for (android.app.Activity next : chain) {
            ShadowActivity.IntentForResult start;
            while ((start = shadowOf(next).getNextStartedActivityForResult()) != null && !start.intent.filterEquals(above.getIntent())) { }
            assertTrue("started for its result: " + above, start != null && start.requestCode >= 0);
            shadowOf(next).receiveResult(above.getIntent(), shadowOf(above).getResultCode(), shadowOf(above).getResultIntent());
            above = next;
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getBooleanExtra("xcbwaahjjtgfd", false)) Robolectric.buildActivity(ChatActivity.class, next.intent).setup();
        }
    }

    /** Waits until the chat on the server holds a message with this name (a sticker's, say). */
    public void assertSent(String name) throws InterruptedException {
        assertNotNull(name + " is sent", await(() -> {
            try {
                return serverMessages().toString().contains("\"" + name + "\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** Polls (about 20 s) until the probe gives a value that is not null or false; the app's clock moves along. */
    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        return null;
    }

    public JsonObject get(String path) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/" + path)
                .header("Authorization", "Token " + him).build();
        return new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }

    /**
     * Starts the app on the main screen; once it is online he writes these messages, and when the
     * chat shows in the chat list, taps its row and shows the room that opens.
     */
    public ChatActivity openFromChatList(String... hisMessages) throws Exception {
        main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertTrue(await(() -> {
            try {
                return get("users/" + me + "/").get("online").getAsBoolean();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        for (String text : hisMessages) heSays(text);
        View row = await(() -> {
            ChatListFragment page = main.getAllChatsFragment();
            return page != null && page.getView() != null ? chatRow(page.getView().findViewById(R.id.chats), chatId) : null;
        });
        assertNotNull("the chat shows in the chat list", row);
        row.performClick();
        room = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return room.get();
    }

    /** His socket in the chat, once the app's socket is in the room too; frames he gets land in the queue. */
    public WebSocket hisChatSocket(BlockingQueue<String> frames) throws InterruptedException {
        String url = System.getProperty("cysavik.server").replaceFirst("^http", "ws") + "/ws/1.0/chat/" + chatId + "/";
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url)
                .header("Authorization", "Token " + him).build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(text);
                    }
                });
        assertNotNull("app in the chat room", await(() -> {
            socket.send("--online--");
            String frame = frames.poll();
            return frame != null && frame.matches(".*\\[(.*,)?" + me + "(,.*)?\\].*") ? frame : null;
        }));
        frames.clear();
        return socket;
    }

    /** Picks the room's camera option (0 photo, 1 video) and gives back the camera app's intent. */
    public static ShadowActivity.IntentForResult cameraOption(ChatActivity room, int which, String action) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        room.getChatFragment().attachmentController.showCameraOptions();
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(which == 0 ? "Take a photo" : "Record a video", ((android.widget.TextView) options.getChildAt(which).findViewById(android.R.id.text1)).getText().toString());
        options.performItemClick(options.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(action, camera.intent.getAction());
        return camera;
    }

    /** The row of a chat list that shows this chat; when none is laid out, the list is scrolled to the chat. */
    public static View chatRow(RecyclerView list, long chatId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof Chatter && ((Chatter) tag).getChat() != null && ((Chatter) tag).getChat().getId() == chatId) {
                return list.getChildAt(i);
            }
        }
        ChatListAdapter rows = (ChatListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Chat chat = rows.getChatter(i).getChat();
            if (chat != null && chat.getId() == chatId) list.scrollToPosition(rows.getItemCount() - rows.getCount() + i);
        }
        return null;
    }

    /** Taps the view where it shows in its window, as a finger does; fails when it doesn't show. */
    public static void tap(View view) {
        Rect shown = new Rect();
        assertTrue("shown: " + view, view.isShown() && view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Presses the view where it shows until it counts as a long press, as a finger does. */
    public static void longPress(View view) {
        Rect shown = new Rect();
        assertTrue("shown: " + view, view.isShown() && view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0);
        view.getRootView().dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0);
        view.getRootView().dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Taps the room's input where it shows, types the text and taps Send where it shows; waits until the server holds it. */
    public void typeAndSend(ChatActivity room, String text) throws InterruptedException {
        EditText input = room.findViewById(R.id.message_input);
        tap(input);
        input.setText(text);
        tapSend(room);
        assertSent(text);
    }

    /** Taps the room's Send where it shows, once typed text has brought it in the fast reply's place. */
    public static void tapSend(ChatActivity room) throws InterruptedException {
        View send = room.findViewById(R.id.send_button);
        await(() -> send.isShown() && send.getWidth() > 0);
        tap(send);
    }

    /** Fails unless the button shows this placeholder art (a shape with the button's word on it) whole and unshrunk. */
    public static void showsWord(android.widget.ImageView button, int art) {
        android.graphics.drawable.Drawable shown = button.getDrawable();
        assertEquals("the art with its word", art, shown == null ? 0 : shadowOf(shown).getCreatedFromResId());
        Rect seen = new Rect();
        float[] scale = new float[9];
        button.getImageMatrix().getValues(scale);
        assertTrue("the word shows: " + button, button.isShown() && button.getGlobalVisibleRect(seen) && scale[0] >= 0.99f
                && seen.width() >= shown.getIntrinsicWidth() && seen.height() >= shown.getIntrinsicHeight());
        // drawn, the middle of the shape holds letters that stand out from its colour
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(button.getWidth(), button.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        button.draw(new android.graphics.Canvas(drawn));
        android.graphics.RectF at = new android.graphics.RectF(shown.getBounds());
        button.getImageMatrix().mapRect(at);
        at.offset(button.getPaddingLeft(), button.getPaddingTop());
        int shape = luminance(drawn.getPixel((int) at.left + 2, (int) at.centerY()));
        int letters = 0;
        for (int x = (int) (at.left + at.width() / 5); x < at.right - at.width() / 5; x++) {
            for (int y = (int) (at.top + at.height() / 3); y < at.bottom - at.height() / 3; y++) {
                if (Math.abs(luminance(drawn.getPixel(x, y)) - shape) > 64) letters++;
            }
        }
        assertTrue("letters on the shape: " + letters, letters > 15);
    }

    private static int luminance(int color) {
        return (299 * android.graphics.Color.red(color) + 587 * android.graphics.Color.green(color) + 114 * android.graphics.Color.blue(color)) / 1000;
    }

    /** The text view of the room's list that shows this text, laid out inside the list on the screen. */
    public static TextView bubble(ChatActivity room, String text) {
        RecyclerView list = room.findViewById(R.id.messages_list);
        Rect shown = new Rect();
        Rect listRect = new Rect();
        if (!list.getGlobalVisibleRect(listRect)) return null;
        TextView found = find(list, text);
        return found != null && found.isShown() && found.getGlobalVisibleRect(shown) && shown.height() > 0
                && listRect.contains(shown) ? found : null;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
