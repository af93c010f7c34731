package com.cysavik.util.ids;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;
import com.cysavik.pref.TinyDbWrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state of the sticker packs: which packs are loading, pending, downloaded,
 * installed and available, the pack order, the cached pack versions and the recently sent
 * stickers (most recent first).
 */
public final class StickerPackCache {
    /** How many recently sent stickers are kept. */
    private static final int MAX_RECENT = 24;
    private static final String KEY_AVAILABLE = "lcvsdpqowjeiodpbvfpkzxjqw";
    private static final String KEY_RECENT = "sticker_recent_names";

    public final List<Long> loadingIds = new ArrayList<>();
    public final List<Long> pendingIds = new ArrayList<>();
    public final List<Long> downloadedIds = new ArrayList<>();
    public ArrayList<Long> availableIds;
    public ArrayList<Long> installedIds;
    /** The recent stickers, in the order of their names in getIds(). */
    public final List<Sticker> stickers = new ArrayList<>();
    /** Pack id to the updated time of the pack version that was cached. */
    public Map packs = new HashMap();
    public Map groups = new HashMap();
    public Map structs = new HashMap();

    private List<String> ids;

    private StickerPackCache() {
    }

    public static final class CacheManager {
        private static StickerPackCache instance = new StickerPackCache();

        private CacheManager() {
        }

        public static synchronized StickerPackCache getInstance() {
            return instance;
        }

        /** Drops the in-memory state; it is read again from the preferences when needed. */
        public static synchronized void clearCache() {
            instance = new StickerPackCache();
        }
    }

    public ArrayList<Long> getAvailableIds() {
        if (availableIds == null) {
            availableIds = TinyDbWrap.TinyDbHolder.getInstance().getStickerOrderOrDefault();
        }
        return availableIds;
    }

    public void storeAvailable(List<StickerPack> packList) {
        TinyDbWrap.TinyDbHolder.getInstance().putLongList(KEY_AVAILABLE, getAvailableIds());
    }

    public ArrayList<Long> getPackOrder() {
        return TinyDbWrap.TinyDbHolder.getInstance().getStickerOrder();
    }

    public boolean isPackOutdated(StickerPack pack) {
        Object cached = packs.get(pack.getId());
        return cached == null || ((Long) cached) != pack.getUpdated();
    }

    @SuppressWarnings("unchecked")
    public void cachePack(StickerPack pack) {
        packs.put(pack.getId(), pack.getUpdated());
    }

    public void markLoading(StickerPack pack) {
        if (!loadingIds.contains(pack.getId())) {
            loadingIds.add(pack.getId());
        }
    }

    /** The pack becomes downloaded, installed and available. */
    public void markDownloaded(StickerPack pack) {
        Long id = pack.getId();
        if (!downloadedIds.contains(id)) {
            downloadedIds.add(id);
        }
        if (installedIds != null && !installedIds.contains(id)) {
            installedIds.add(id);
        }
        if (!getAvailableIds().contains(id)) {
            availableIds.add(id);
        }
    }

    /** A download of the pack has started: it loads and is downloaded, as the store's own download marks it. */
    public void addPack(StickerPack pack) {
        markLoading(pack);
        markDownloaded(pack);
    }

    /** The pack no longer waits for a download. */
    public void removePack(StickerPack pack) {
        pendingIds.remove(pack.getId());
    }

    public void saveStickerPack(StickerPack pack) {
        markDownloaded(pack);
        storeAvailable(null);
    }

    public void updateStickerCache(StickerPack pack) {
        loadingIds.remove(pack.getId());
        cachePack(pack);
    }

    /** Names of the recently sent stickers, most recent first. */
    public List<String> getIds() {
        if (ids == null) {
            refresh();
        }
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    /** Reads the recent names from the preferences again. */
    public void refresh() {
        List<String> list = new ArrayList<>();
        String stored = TinyDbWrap.TinyDbHolder.getInstance().getString(KEY_RECENT, "");
        for (String name : stored.split(",")) {
            if (!name.isEmpty()) {
                list.add(name);
            }
        }
        ids = list;
    }

    public void recordStickerSend(String name) {
        List<String> list = new ArrayList<>(getIds());
        list.remove(name);
        list.add(0, name);
        while (list.size() > MAX_RECENT) {
            list.remove(list.size() - 1);
        }
        ids = list;
        StringBuilder sb = new StringBuilder();
        for (String n : list) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(n);
        }
        TinyDbWrap.TinyDbHolder.getInstance().putString(KEY_RECENT, sb.toString());
    }

    /** Fills target with the stored stickers named in names, in that order. */
    public void rebuild(List<Sticker> target, List<String> names) {
        Map<String, Sticker> byName = new HashMap<>();
        for (Sticker sticker : CacheDatabase2.getCallbacks().getStickerDao().loadAll()) {
            byName.put(sticker.getName(), sticker);
        }
        target.clear();
        for (String name : names) {
            Sticker sticker = byName.get(name);
            if (sticker != null) {
                target.add(sticker);
            }
        }
        ids = names;
    }

    public static boolean sameStickers(List<Sticker> list, List<String> names) {
        if (list.size() != names.size()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (!names.get(i).equals(list.get(i).getName())) {
                return false;
            }
        }
        return true;
    }
}
