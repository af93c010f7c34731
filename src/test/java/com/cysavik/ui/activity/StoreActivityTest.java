package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.R;
import com.cysavik.TestServer;
import com.cysavik.asynctask.StickerSyncTask;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    private static StoreActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class);
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void galleryListsTheSyncedPacks() {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550000631");
        server.addStickerPack("Store pack", 2);
        new StickerSyncTask((byte) 0).run();
        int packs = com.cysavik.cache.CacheDatabase.getCallbacks().getStickerPackDao().loadAll().size();

        StoreActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView list = activity.findViewById(R.id.store_list);
        assertEquals(packs, list.getAdapter().getItemCount());
        assertEquals(true, packs > 0);
    }

    /** A pack downloaded from the gallery's row shows under My Packs once its download is through. */
    @Test
    public void aPackDownloadedInTheGalleryShowsUnderMyPacks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestServer.signIn("+15550000632");
        TestServer.get().addStickerPack("Gallery pack", "sticker_page_one", "sticker_page_two");
        new StickerSyncTask((byte) 0).run();
        StoreActivity activity = open();
        // the store's download client, bound to the real DownloadService as StickerPackDownloadTest binds its page's
        System.setProperty("robolectric.bindRealServices", "true");
        activity.downloadManager = new DownloadClient(RuntimeEnvironment.getApplication());
        RecyclerView gallery = activity.findViewById(R.id.store_list);
        RecyclerView mine = activity.findViewById(R.id.store_reorder_list);
        View row = ChatRoomScreen.await(() -> rowOf(gallery, "Gallery pack"));
        assertNull(rowOf(mine, "Gallery pack"));
        row.findViewById(R.id.pack_download).performClick();
        assertNotNull("downloaded", ChatRoomScreen.await(() -> activity.getString(R.string.sticker_pack_downloaded)
                .contentEquals(((TextView) rowOf(gallery, "Gallery pack").findViewById(R.id.pack_download)).getText())));
        System.clearProperty("robolectric.bindRealServices");
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1); // My Packs
        assertNotNull(rowOf(mine, "Gallery pack"));
    }

    private static View rowOf(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.pack_name)).getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void withNoPacksTheGalleryIsEmpty() {
        RecyclerView list = open().findViewById(R.id.store_list);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
