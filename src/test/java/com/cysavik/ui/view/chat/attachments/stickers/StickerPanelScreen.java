package com.cysavik.ui.view.chat.attachments.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.cysavik.TestServer;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.stickers.StickerPackAdapter;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.SpecialStickerFragment;
import com.cysavik.ui.view.sticker.ListsStickerViewForPager;
import com.cysavik.util.ids.StickerPackCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * A chat room with its sticker panel open, on the server stand-in, for the sticker tests.
 */
public final class StickerPanelScreen {

    private StickerPanelScreen() {
    }

    /** The token of the other member of the last chat opened. */
    public static String otherToken;

    /** Signs in, syncs the packs (marking the given ones downloaded) and stores a chat with another user. */
    public static long signInWithChat(String phone, long... downloaded) throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn(phone);
        new StickerSyncTask((byte) 0).run();
        for (long pack : downloaded) {
            StickerPackCache.CacheManager.getInstance().markDownloaded(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        }
        otherToken = server.signInByPhone(phone + "9");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(otherToken));
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(chat);
        return chat.getId();
    }

    /** Opens the chat and its sticker panel, laid out on a 720 x 1280 screen. */
    public static ChatActivity openPanel(long chatId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("rtjkdjhsfh", chatId);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume().visible().get();
        idle();
        activity.getChatFragment().stickerButton.performClick();
        idle();
        layout(activity);
        return activity;
    }

    public static void layout(ChatActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ChatStickersFragment panel(ChatActivity activity) {
        return activity.getChatFragment().attachmentController.stickersFragment;
    }

    /** The sticker cells of the first page of the shown pack. */
    public static ListsStickerViewForPager cell(ChatActivity activity, int index) {
        View page = ((StickerPageFragment) panel(activity).getPagerFragment()).getView();
        ViewPager pager = page.findViewById(R.id.pager);
        GridView grid = pager.getChildAt(0).findViewById(R.id.gridView);
        return grid.getChildAt(index).findViewById(R.id.sticker_preview);
    }

    public static String messagesSeenByOther(String expected) throws Exception {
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

    /** Taps the pack in the panel's strip. */
    public static void choosePack(ChatActivity activity, long pack) {
        RecyclerView strip = panel(activity).getView().findViewById(R.id.stickers_pack_list);
        int position = strip(activity).indexOf(pack);
        strip.scrollToPosition(position);
        layout(activity);
        ((ViewGroup) strip.findViewHolderForAdapterPosition(position).itemView).getChildAt(0).performClick();
        idle();
        layout(activity);
    }

    /** The pack's icon in the panel's strip, scrolled to. */
    public static android.widget.ImageView packIcon(ChatActivity activity, long pack) {
        RecyclerView strip = panel(activity).getView().findViewById(R.id.stickers_pack_list);
        int position = strip(activity).indexOf(pack);
        strip.scrollToPosition(position);
        idle();
        return (android.widget.ImageView) ((ViewGroup) strip.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** Taps the pack in the panel's strip where it shows, as a finger does. */
    public static void tapPack(ChatActivity activity, long pack) {
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(packIcon(activity, pack));
        idle();
    }

    /** The ids of the packs in the panel's strip, in order. */
    public static java.util.List<Long> strip(ChatActivity activity) {
        RecyclerView strip = panel(activity).getView().findViewById(R.id.stickers_pack_list);
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) ids.add(strip.getAdapter().getItemId(i));
        return ids;
    }

}
