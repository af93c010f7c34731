package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void withNoPacksTheGalleryIsEmpty() {
        RecyclerView list = open().findViewById(R.id.store_list);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
