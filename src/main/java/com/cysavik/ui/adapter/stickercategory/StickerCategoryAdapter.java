/*
 * Shows a mixed list of sticker previews and sticker categories in a RecyclerView. Each item's
 * type picks a holder layout. Download progress is looked up by the sticker's server id and handed
 * to bind. setItems swaps the whole list but notifies only the range that changed. It compares the
 * old and new lists from the front to find the first difference, then reports changes, removals or
 * insertions for the rest.
 */
package com.cysavik.ui.adapter.stickercategory;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database2.Sticker;
import com.cysavik.model.stickers.StickerListItem;
import com.cysavik.ui.adapter.stickers.StickerPreviewHolder;

import java.util.Collections;
import java.util.List;

public final class StickerCategoryAdapter extends RecyclerView.Adapter {

    public interface Listener {
        void onStickerClick(Sticker sticker);

        void onStickerAction(Sticker sticker,    int progress, int action, int position);

        void onCategoryClick(StickerCategory category);
    }

    public  Listener                       listener;
    public  List<? extends StickerListItem> items;
    /**
     * Progress is keyed by the sticker server id rather than by position, so it stays with the
     * right sticker when the list is replaced. A missing key yields null in bind.
     */
    public  LongSparseArray<Integer>       progressByServerId;

    public StickerCategoryAdapter(final Listener listener) {
        this.listener = listener;
        this.items = Collections.emptyList();
        this.progressByServerId = new LongSparseArray<>();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates BaseStickerHolder
        // subclasses.
        final BaseStickerHolder stickerHolder = (BaseStickerHolder) holder;
        final StickerListItem item = items.get(position);
        // Category items carry no sticker, so they receive null progress.
        stickerHolder.bind(
                item,
                item.getSticker() != null
                        ? progressByServerId.get(item.getSticker().getServer_id())
                        : null
        );
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final BaseStickerHolder stickerHolder;
        // view type 2 is a sticker preview, anything else a category
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sticker_preview, parent, false);
            stickerHolder = new StickerPreviewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sticker_category, parent, false);
            stickerHolder = new StickerCategoryViewHolder(view);
        }
        // Each holder reads this field to report clicks, so it has to be set before the holder is
        // bound.
        stickerHolder.listener = listener;
        return stickerHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(final List<? extends StickerListItem> items) {
        final int start;
        if (this.items.size() == 0) {         //если раньше список был пуст, ничего не сравниваем
            start = 0;
        } else {
            start = getStartIndex(items);
        }
        final int end = items.size();
        // This is negative when the list grows. A shrink (a positive value) sends a removal
        // notice, a growth an insertion notice past the old end.
        final int removeRangeSize = this.items.size() - items.size();
        setAndNotifyCustomRange(items, start, end, removeRangeSize);
    }

    /**
     * Returns the index of the first item that differs by equals. If the shorter list is a prefix
     * of the longer one, it returns the shorter size. For example, old [a,b,c] and new [a,x] give
     * 1, and old [a,b] and new [a,b,c] give 2.
     */
    private int getStartIndex(final List<? extends StickerListItem> items) {
        final int minSize = Math.min(this.items.size(), items.size());
        int startIndex = minSize;
        StickerListItem currentItem;
        StickerListItem newItem;
        for (int i = 0; i < minSize; i++) {
            currentItem = this.items.get(i);
            newItem = items.get(i);
            if (!currentItem.equals(newItem)) {
                startIndex = i;
                break;
            }
        }
        return startIndex;
    }

    private void setAndNotifyCustomRange(List<? extends StickerListItem> items, final int start, final int end, final int removeRangeSize) {

        StringBuilder sb = new StringBuilder();
        sb.append("setAndNotifyCustomRange start ");
        sb.append(start);
        sb.append(" end = ");
        sb.append(end);
        sb.append(" removeRangeSize ");
        sb.append(removeRangeSize);

        this.items = items;
        // The count is the overlap of the new list past start. Example of a shrink: old size 5,
        // new size 3, first difference at 1. Then start=1, end=3, removeRangeSize=2, so items 1..2
        // change and 2 items are removed from 3. Example of a growth: old size 3, new size 5, no
        // difference. Then start=3, the change count is min(5,3)-3=0, and 2 items are inserted at
        // 5-2=3.
        notifyItemRangeChanged(start, Math.min(end, end + removeRangeSize) - start);
        if (removeRangeSize > 0) {
            notifyItemRangeRemoved(end, removeRangeSize);
        } else if (removeRangeSize < 0) {
            notifyItemRangeInserted(end + removeRangeSize, -removeRangeSize);
        }
    }

    public void notifyStickerChanged(final Sticker sticker) {
        // Matching relies on the list items' equals against the sticker. When nothing matches, no
        // notification is sent.
        final int index = items.indexOf(sticker);
        if (index != -1) notifyItemChanged(index);
    }
}
