/*
 * Lists sticker packs in ascending order of their position value and shows per-pack download
 * progress. updateProgress records progress by list index and refreshes that row. At 100 it marks
 * the pack downloaded and drops the progress entry shortly after. updatePack and indexOfPack find
 * packs by equals.
 */
package com.cysavik.ui.adapter.stickerstore;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.ui.view.chat.stickerpack.StickerPackMainHolder;
import com.cysavik.util.BaseRecyclerAdapter;

import java.util.Collections;
import java.util.List;

public final class StickerPackMainAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by list index, so entries only stay valid while the pack order is unchanged. bind
     * receives -1 when no progress is recorded.
     */
    public SparseArray<Integer> progressByIndex = new SparseArray<>();
    protected List<StickerPack> packs;

    public StickerPackMainAdapter(@NonNull List<StickerPack> packs) {
        this.packs = packs;
        // Sorts the caller's list in place. Packs with equal positions keep their relative order,
        // because Collections.sort is stable.
        Collections.sort(this.packs, (o1, o2) -> {
            if (o1.getPosition() > o2.getPosition()) {
                return 1;
            } else if (o1.getPosition() < o2.getPosition()) {
                return -1;
            } else {
                return 0;
            }
        });
        logPackNames();

    }

    private void logPackNames() {
        for (StickerPack pack : packs) {
            StringBuilder sb = new StringBuilder();
            sb.append("pack name");
            sb.append(": ");
            sb.append(pack.getName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackMainHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker_pack_main, parent, false));
    }

    /**
     * Binds the pack at this position with its recorded progress, or -1 when none is recorded.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StickerPackMainHolder) holder).bind(packs.get(position),
                progressByIndex.get(position, -1)
        );
    }

    @Override
    public int getItemCount() {
        return packs == null ? 0 : packs.size();
    }

    public void setPacks(List<StickerPack> packs) {
        this.packs = packs;
        // Same ordering as the constructor. A full refresh follows because the entire list may
        // have changed.
        Collections.sort(this.packs, (o1, o2) -> {
            if (o1.getPosition() > o2.getPosition()) {
                return 1;
            } else if (o1.getPosition() < o2.getPosition()) {
                return -1;
            } else {
                return 0;
            }
        });
        logPackNames();
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the pack is not in the list. The row refresh passes the pack as a payload.
     */
    public void updateProgress(StickerPack pack, int progress) {
        int index = indexOfPack(pack);
        if (index >= 0) {
            progressByIndex.put(index, progress);
            notifyItemChanged(index, pack);
            if (progress == 100) {
                packs.get(index).setDownloaded(true);
                // The progress entry is removed after a 100 ms delay on the app's main handler, so
                // the refresh above can still show the finished state.
                CysavikApp.getInstance().mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressByIndex != null) {
                            progressByIndex.remove(index);
                        }
                    }
                }, 100);
            }
        }
    }

    public void updatePack(StickerPack pack) {
        int indexOfPack = packs.indexOf(pack);
        if (indexOfPack >= 0) {
            packs.set(indexOfPack, pack);
            notifyItemChangedSafely(indexOfPack);
        }
    }

    /**
     * Linear scan returning the first index whose pack equals the argument, or -1.
     */
    public int indexOfPack(StickerPack pack) {
        int index = -1;
        for (int i = 0; i < packs.size(); i++) {
            StickerPack pack1 = packs.get(i);
            if (pack1.equals(pack)) {
                index = i;
                break;
            }
        }
        return index;
    }

}
