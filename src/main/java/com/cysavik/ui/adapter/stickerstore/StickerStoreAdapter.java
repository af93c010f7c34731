/*
 * Shows a store page's sticker previews. It tracks per-row download progress by index and which
 * single sticker is being shown or played. Selecting a sticker by server id resets the flags of
 * every other sticker and refreshes all rows. Progress updates refresh only the row whose value
 * changed.
 */
package com.cysavik.ui.adapter.stickerstore;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.adapter.stickers.StickerPreviewHolder;

import java.util.ArrayList;
import java.util.List;

public final class StickerStoreAdapter extends RecyclerView.Adapter {

    public  List<Sticker> stickers = new ArrayList<Sticker>();
    /**
     * Keyed by list position. Rows without an entry are bound with null.
     */
    private SparseArray<Integer> progressByIndex = new SparseArray<>();

    public StickerStoreAdapter() {
    }

    /**
     * Passes the row's progress, or null when none is recorded.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((StickerPreviewHolder) holder).bind(stickers.get(position), progressByIndex.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        StickerPreviewHolder previewHolder;
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker_store_preview, parent, false);
        previewHolder = new StickerPreviewHolder(view);
        return previewHolder;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    /**
     * Marks one sticker SHOW and hides and stops all others. If the target is already shown, it
     * returns without a refresh, and stickers earlier in the list have already been reset.
     */
    public void setShowingSticker(Long serverId) {
        for (Sticker sticker : stickers) {
            if (sticker.getServer_id().equals(serverId)) {
                if (sticker.getProgressStatus() == Sticker.ProgressStatus.SHOW)
                    return;
                sticker.setProgressStatus(Sticker.ProgressStatus.SHOW);
            } else {
                sticker.setProgressStatus(Sticker.ProgressStatus.HIDE);
                sticker.setNeedPlaySticker(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same pattern as setShowingSticker, for the play flag: the target plays, and the others stop
     * and are hidden.
     */
    public void setPlayingSticker(Long serverId) {
        for (Sticker sticker : stickers) {
            if (sticker.getServer_id().equals(serverId)) {
                if (sticker.isNeedPlaySticker())
                    return;
                sticker.setNeedPlaySticker(true);
            } else {
                sticker.setNeedPlaySticker(false);
                sticker.setProgressStatus(Sticker.ProgressStatus.HIDE);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An untracked index reads as 0. A first update of 0 therefore stores nothing and sends no
     * refresh, while 0 to 50 stores 50 and refreshes that row.
     */
    public void setProgress(Sticker sticker, int progress) {
        int index = -1;

        for (int i = 0; i < stickers.size(); i++) {
            if (stickers.get(i).equals(sticker)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            int currentProgress = progressByIndex.get(index, 0);
            if (currentProgress != progress) {
                progressByIndex.put(index, progress);
                notifyItemChanged(index, sticker);
            }
        }
    }
}
