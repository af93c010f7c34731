/*
 * Backs the sticker pack settings list. Only installed packs are shown, each marked available or
 * not. Rows can be dragged to reorder or swiped to remove. Installed ids are loaded lazily from
 * TinyDbWrap. sortPacks orders packs by the stored order list, then by their position value. The
 * save methods write the current order and the available and installed id lists back to storage
 * through the shared StickerPackCache.
 */
package com.cysavik.ui.adapter.stickerstore;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.adapter.touch.DragStartListener;
import com.cysavik.ui.adapter.touch.ItemTouchListener;
import com.cysavik.ui.view.chat.stickerpack.StickerPackSettingsHolder;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.ids.StickerPackCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StickerPackSettingsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder>
        implements ItemTouchListener {

    protected List<StickerPack> packs;
    private DragStartListener listener;
    /**
     * The stored pack order, read once at construction. It must be assigned before sortPacks runs,
     * because the comparator reads it.
     */
    private ArrayList<Long> availableIds;
    private final int mode;

    public StickerPackSettingsAdapter(@NonNull List<StickerPack> packs, DragStartListener listener, int mode) {
        this.mode = mode;
        availableIds = TinyDbWrap.TinyDbHolder.getInstance().getStickerOrder();
        this.packs = sortPacks(packs);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackSettingsHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_pack_settings, parent, false), mode
        );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerPackSettingsHolder settingsHolder = (StickerPackSettingsHolder) holder;
        StickerPack pack = packs.get(position);
        StickerPack packCopy = packs.get(position);
        // Availability shown on a row comes from the cache's id list, not from the pack's own
        // flag.
        List<Long> availableIds = StickerPackCache.CacheManager.getInstance().getAvailableIds();
        boolean available = availableIds.contains(packCopy.getId());
        settingsHolder.bind(pack, available, listener);
    }


    @Override
    public int getItemCount() {
        return packs == null ? 0 : packs.size();
    }

    public void setPacks(List<StickerPack> packs) {
        this.packs = sortPacks(packs);
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Swaps one step at a time, so a long drag arrives as a series of adjacent swaps.
        Collections.swap(packs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemSwiped(int position) {
        packs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Brings the cache's available ids in line with each pack's isAvailable flag. Ids are added
     * only if absent, so no duplicates appear, and unavailable ones are removed.
     */
    public void saveAvailablePacks() {
        StickerPackCache cache = StickerPackCache.CacheManager.getInstance();
        List<StickerPack> packs = this.packs;
        StringBuilder sb = new StringBuilder();
        sb.append("putAvailablePacks ");
        sb.append(packs.size());
        sb.append(" ");
        sb.append(packs);

        for (int i = 0; i < packs.size(); i++) {
            StickerPack pack = packs.get(i);
            if (pack.isAvailable()) {
                if (!cache.availableIds.contains(pack.getId())) {
                    cache.availableIds.add(pack.getId());
                }
            } else {
                cache.availableIds.remove(pack.getId());
            }
        }
        StickerPackCache.CacheManager.getInstance().storeAvailable(this.packs);
    }

    /**
     * Saves the current row order, the cache's available ids under a fixed key, and the installed
     * ids. This works only after sortPacks has loaded installedIds.
     */
    public void savePacks() {
        TinyDbWrap.TinyDbHolder.getInstance().setStickerOrder(packs);
        StickerPackCache cache = StickerPackCache.CacheManager.getInstance();
        TinyDbWrap.TinyDbHolder.getInstance().putLongList("lcvsdpqowjeiodpbvfpkzxjqw", cache.availableIds);
        TinyDbWrap.TinyDbHolder.getInstance().setStickerOrderB(cache.installedIds);
    }

    /**
     * Keeps the installed packs, marks which are available and sorts them
     */
    private List<StickerPack> sortPacks(List<StickerPack> packs) {
        // Builds a new list, so the caller's list keeps its order. The setAvailable calls,
        // however, change the pack objects themselves.
        List<StickerPack> doublePacks = new ArrayList<>();

        for (StickerPack pack : packs) {
            StickerPackCache cache = StickerPackCache.CacheManager.getInstance();
            if (cache.installedIds == null) {
                cache.installedIds = TinyDbWrap.TinyDbHolder.getInstance().getStickerOrderB();
            }
            if (cache.installedIds.contains(pack.getId())) {
                boolean available = StickerPackCache.CacheManager.getInstance().getAvailableIds().contains(pack.getId());
                pack.setAvailable(available);
                doublePacks.add(pack);
            }
        }
        Collections.sort(doublePacks, (p1, p2) -> compareByPriority(p1, p2));

        return doublePacks;
    }

    /**
     * Sorting algorithm
     */
    private int compareByPriority(StickerPack p1, StickerPack p2) {
        // Example with stored order [7,3]. Pack 3 sorts before pack 7. Any pack listed in the
        // stored order sorts before one that is not. Two unlisted packs fall back to ascending
        // getPosition.
        int id1position = availableIds.indexOf(p1.getId());
        int id2position = availableIds.indexOf(p2.getId());
        if (id1position != -1 && id2position != -1) { // contains
            if (id1position > id2position) {
                return 1;
            } else if (id1position < id2position) {
                return -1;
            } else {
                return 0;
            }
        } else if (id1position != -1) {             // not contains id2
            return -1;
        } else if (id2position != -1) {             // not contains id1
            return 1;
        } else if (p1.getPosition() > p2.getPosition()) {    // both not contains
            return 1;
        } else if (p1.getPosition() < p2.getPosition()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Matches the pack by equals and does nothing when it is absent.
     */
    public void removePack(StickerPack pack) {
        int indexOfPack = packs.indexOf(pack);
        if (indexOfPack >= 0) {
            packs.remove(indexOfPack);
            notifyItemRemovedSafely(indexOfPack);
        }
    }

    public List<StickerPack> getPacks() {
        return packs;
    }
}
