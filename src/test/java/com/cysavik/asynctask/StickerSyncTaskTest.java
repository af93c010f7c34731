package com.cysavik.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cysavik.TestServer;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StickerSyncTaskTest {

    private static StubServer signIn() {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550000601");
        return server;
    }

    @Test
    public void syncStoresServerPacksAndTheirStickers() {
        StubServer server = signIn();
        long pack = server.addStickerPack("Cats", 3);
        new StickerSyncTask((byte) 0).run();
        assertNotNull(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        assertEquals(3, CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                .where(com.cysavik.database2.StickerDao.Properties.Group.eq(pack)).count());
    }

    @Test
    public void unforcedSyncWithinAMinuteIsSkippedButForcedOneRuns() {
        StubServer server = signIn();
        new StickerSyncTask().run();
        long pack = server.addStickerPack("Dogs", 2);
        new StickerSyncTask().run();
        assertNull(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
        new StickerSyncTask((byte) 0).run();
        assertNotNull(CacheDatabase.getCallbacks().getStickerPackDao().load(pack));
    }
}
