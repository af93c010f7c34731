/*
 * Process-wide singleton that keeps sticker structs in a 4 MB LRU cache filled from the cache
 * database on a miss. It also exposes a public 15 MB bitmap cache and a small-screen flag that
 * other code sets from display metrics.
 */
package com.cysavik.util.ids;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.StickerStruct;

public final class StickerFrameCache {
    private LruCache<Long, StickerStruct>    structCache;
    public  LruCache<Integer, Bitmap>        bitmapCache;

    public boolean smallScreen;

    public boolean isSmallScreen() {
        return smallScreen;
    }

    /**
     * Uses the longer side, so orientation does not matter: 720x1080 gives 1080, under 1100, so
     * the screen is small, while 1080x1920 is not.
     */
    public void setScreenMetrics(DisplayMetrics metrics) {
        int border = Math.max(metrics.widthPixels, metrics.heightPixels);
        smallScreen = border < 1100;
    }

    public static StickerFrameCache getInstance() {
        return StickerFrameCache.Holder.get();
    }

    /**
     * INSTANCE is created when Holder is first used, and class initialization makes that creation
     * happen once, even across threads.
     */
    public static final class Holder {
        private static final StickerFrameCache INSTANCE = new StickerFrameCache();

        private Holder() {
        }

        public static StickerFrameCache get() {
            return INSTANCE;
        }
    }

    private StickerFrameCache() {
        // максимум 4 мегабайта. Если превышен то будет осуществляться выгрузка
        structCache = new LruCache<Long, StickerStruct>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(Long key, StickerStruct value) {
                // Rough byte estimate of 36 fixed bytes plus 4 per unit of the frames length, e.g.
                // a length of 100 counts as 436 against the 4 MB budget.
                int size = 4 + 24 + 8;
                StickerStruct struct = value;
                size += struct.getFrames().length() * 4;
                return size;
            }
        };

        bitmapCache = new LruCache<Integer, Bitmap>(15 * 1024 * 1024) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };

    }

    public StickerStruct getStruct(long stickerId) {
        StickerStruct struct = structCache.get(stickerId);
        if (struct == null) {
            // A null load is not cached, so an unknown id goes to the database on every call; a
            // found struct is stored under its own getId().
            struct = CacheDatabase.getCallbacks().getStickerStructDao().load(stickerId);
            if (struct != null) {
                structCache.put(struct.getId(), struct);
            }
        }
        return struct;
    }

}
