package com.cysavik.util.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.StickerStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerFrameCacheTest {

    @Test
    public void framesAreReadFromTheDatabaseOnceAndUnknownStickersGiveNull() {
        CacheDatabase.getCallbacks().getStickerStructDao().insertOrReplace(new StickerStruct(9001L, "wave", "0123456789", 5L));
        StickerFrameCache cache = StickerFrameCache.getInstance();
        StickerStruct first = cache.getStruct(9001L);
        assertEquals("0123456789", first.getFrames());
        CacheDatabase.getCallbacks().getStickerStructDao().deleteByKey(9001L);
        assertSame(first, cache.getStruct(9001L));
        assertNull(cache.getStruct(9002L));
    }

    @Test
    public void screensUnder1100PixelsAreSmall() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 480;
        metrics.heightPixels = 800;
        StickerFrameCache.getInstance().setScreenMetrics(metrics);
        assertTrue(StickerFrameCache.getInstance().isSmallScreen());
        metrics.widthPixels = 720;
        metrics.heightPixels = 1280;
        StickerFrameCache.getInstance().setScreenMetrics(metrics);
        assertFalse(StickerFrameCache.getInstance().isSmallScreen());
    }
}
