/*
 * Builds the two built-in pseudo sticker packs, most-used with id 0 and search with id -1, each
 * with its own drawable and already marked as downloaded.
 */
package com.cysavik.util.ids;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;

public final class DefaultStickerPacks {

    public static StickerPack createMostUsedPack() {
        StickerPack pack = new StickerPack(0L, "MOST_USED", R.drawable.chat_stiker_bar_recent);
        pack.setDownloaded(true);
        return pack;
    }

    public static StickerPack createSearchPack() {
        StickerPack result = new StickerPack(-1L, "SEARCH", R.drawable.search_stickers);
        result.setDownloaded(true);
        return result;
    }
}
