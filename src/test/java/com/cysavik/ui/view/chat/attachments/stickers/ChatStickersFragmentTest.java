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

import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.*;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/**
 * The sticker panel of a chat room. Packs come from the server stand-in through the
 * sticker sync; a pack is offered once the store has marked it downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStickersFragmentTest {

    @Test
    public void pickingAStickerSendsItAndListsItAmongTheRecentOnes() throws Exception {
        long pack = TestServer.get().addStickerPack("Greetings", "sticker_hello", "sticker_laugh");
        ChatActivity activity = openPanel(signInWithChat("+15550002301", pack));
        choosePack(activity, pack);
        assertEquals(Long.valueOf(pack), panel(activity).getSelectedPack().getId());

        ListsStickerViewForPager cell = cell(activity, 0);
        String name = cell.getSticker().getName();
        cell.performClick();
        idle();

        assertTrue(messagesSeenByOther(name).contains("\"" + name + "\""));
        // the sent sticker is recent now, and the recent pack leads the strip
        assertTrue(StickerPackCache.CacheManager.getInstance().getIds().contains(name));
        assertEquals(Long.valueOf(0L), strip(activity).get(0));
    }

    @Test
    public void packsNotDownloadedInTheStoreAreLeftOutOfThePanel() throws Exception {
        StubServer server = TestServer.get();
        long kept = server.addStickerPack("Kept", "sticker_happy");
        long other = server.addStickerPack("Other", "sticker_sad");
        ChatActivity activity = openPanel(signInWithChat("+15550002311", kept));
        assertNotNull(CacheDatabase.getCallbacks().getStickerPackDao().load(other));
        assertTrue(strip(activity).contains(kept));
        assertFalse(strip(activity).contains(other));
    }

    @Test
    public void longPressOpensTheCommentOverlayWhichSendsTheStickerWithItsTextButNotABlankOne() throws Exception {
        long pack = TestServer.get().addStickerPack("Comments", "sticker_cool");
        ChatActivity activity = openPanel(signInWithChat("+15550002321", pack));
        choosePack(activity, pack);
        assertTrue(cell(activity, 0).performLongClick());
        idle();
        SpecialStickerFragment overlay = (SpecialStickerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SpecialStickerFragment.class.getName());
        assertNotNull(overlay);
        assertEquals("sticker_cool", overlay.getSticker().getName());

        overlay.commentStickerButton.performClick();
        overlay.getEditText().setText("   ");
        overlay.rootView.findViewById(R.id.send_comment).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_your_message), ShadowToast.getTextOfLatestToast());
        assertTrue(overlay.isAdded());

        overlay.getEditText().setText("see you");
        overlay.rootView.findViewById(R.id.send_comment).performClick();
        idle();
        assertFalse(overlay.isAdded());
        String seen = messagesSeenByOther("see you");
        assertTrue(seen, seen.contains("\"see you\"") && seen.contains("sticker_cool"));
    }

    /** Before any pack is downloaded the panel opens on the packs whose art ships with the app, as the server lists them. */
    @Test
    public void panelOpensOnThePresetPacksBeforeAnyDownload() throws Exception {
        ChatActivity activity = openPanel(signInWithChat("+15550002331"));
        Long preset = null;
        for (Long id : strip(activity)) if (preset == null && StickerPack.isPresetPack(id)) preset = id;
        assertNotNull(preset);
        choosePack(activity, preset);
        assertEquals(preset, cell(activity, 0).getSticker().getGroup());
    }
}
