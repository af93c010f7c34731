/*
 * Feeds a RecyclerView of effect tiles of three kinds: video effects, AR animations and AR models.
 * It picks a holder class from each item's type. Before each bind it fills the holder's reusable
 * ItemState from adapter-side tables: per-id item numbers and download progress, the ordered list
 * of selected animation names, highlighted names and the selection-mode flag. Holders bound while
 * selected, or in selection mode, are remembered in a map keyed by their effect, so download
 * progress can reach a visible tile without a rebind. Clicks from every holder arrive on one
 * shared PublishSubject.
 */
package com.telrorix.presentation.main.control;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrorix.effects.model.EffectItem;
import com.telrorix.presentation.main.control.holder.AnimationViewHolder;
import com.telrorix.presentation.main.control.holder.BaseViewHolder;
import com.telrorix.presentation.main.control.holder.ModelViewHolder;
import com.telrorix.presentation.main.control.holder.VideoEffectViewHolder;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class StickerAdapter extends RecyclerView.Adapter {
    /**
     * Order matters here. An animation's index becomes its badge number, and the list size decides
     * whether unselected animation tiles are dimmed.
     */
    public List<String> selectedAnimations;
    public int rotation;
    String defaultModelName = "ar_museum_skater";
    PublishSubject<EffectItem> clickSubject;
    Set<String> highlightedAnimations;
    /**
     * Maps an effect to the holder that last bound it while tracked. Entries can go stale after
     * recycling, which setDownloadProgress checks by item id.
     */
    HashMap<EffectItem, BaseViewHolder> holders;
    /**
     * Keyed by item id; an id with no entry reads as 0 at bind time.
     */
    LongSparseArray<Integer> itemNumbers;
    List<? extends EffectItem> items;
    private boolean selectionMode;
    /**
     * Download percent by item id. It is kept across rebinds until selection mode ends or the
     * animation is re-enabled.
     */
    private LongSparseArray<Integer> downloadProgress;

    public StickerAdapter(List<EffectItem> effects) {
        this.items = effects;
        this.clickSubject = PublishSubject.create();
        this.selectedAnimations = new ArrayList<>();
        this.itemNumbers = new LongSparseArray<>();
        this.downloadProgress = new LongSparseArray<>();
        this.highlightedAnimations = new HashSet<>();
        this.holders = new HashMap<>();
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static int getSpanCount() {
        // For example, a device reporting 8 processors gets 5 columns, and one reporting 4 gets a
        // single column.
        return isLargeScreen() ? 5 : 1;
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    static boolean isLargeScreen() {
        // Decided only by the processor count CysavikApp reports, not by display size.
        return CysavikApp.processorCount >= 8;
    }

    @Override
    public final int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same layout; only the holder class differs.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_videoeditor_sticker, parent, false);
        BaseViewHolder holder;

        switch (viewType) {
            case 1: // video effect
                holder = new VideoEffectViewHolder(view, clickSubject);
                break;
            case 2: // AR animation
                holder = new AnimationViewHolder(view, clickSubject);
                break;
            case 3: // AR model
                holder = new ModelViewHolder(view, clickSubject);
                break;
            default:
                throw new IllegalStateException("Illegal holder detected");
        }

        // The state object is made once per view and stored as its tag. Each bind then refreshes
        // the fields that the view's item type reads.
        BaseViewHolder.ItemState state = new BaseViewHolder.ItemState();
        holder.itemView.setTag(state);

        return holder;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        BaseViewHolder baseHolder = (BaseViewHolder) holder;
        EffectItem item = items.get(i);

        BaseViewHolder.ItemState state = (BaseViewHolder.ItemState) baseHolder.itemView.getTag();

        if (item.getItemType() == 1) {
            // A missing id gives a negative index, so the number and the progress fall back to 0.
            int index = itemNumbers.indexOfKey(item.getItemId());
            state.itemNumber = (index >= 0) ? itemNumbers.valueAt(index) : 0;
            index = downloadProgress.indexOfKey(item.getItemId());
            state.downloadProgress = (index >= 0) ? downloadProgress.valueAt(index) : 0;

            // A video effect shows as selected when it is disabled, or whenever selection mode is
            // on.
            state.selected = item.isDisabled() || selectionMode;

            // Selected holders are tracked so that live progress can reach them; unselected ones
            // drop out of the map.
            if (state.selected) {
                holders.put(item.getVideoEffect(), baseHolder);
            } else if (holders.size() > 0) {
                holders.remove(item.getVideoEffect());
            }

        }

        if (item.getItemType() == 2) {
            // indexOf gives -1 for an unselected animation, which the holder treats as not
            // selected. With [a, b] selected, b gets position 1 and total 2.
            int indexOf = selectedAnimations.indexOf(item.getArAnimation());
            state.position = indexOf;
            state.totalCount = selectedAnimations.size();
            state.highlighted = highlightedAnimations.contains(item.getArAnimation());
        }

        if (item.getItemType() == 3) {
            // Outside selection mode, a model bind empties the whole map, video-effect entries
            // included.
            if (selectionMode) {
                holders.put(item.getArModel(), baseHolder);
            } else if (holders.size() > 0) {
                holders.clear();
            }
            int index = downloadProgress.indexOfKey(item.getItemId());
            state.downloadProgress = (index >= 0) ? downloadProgress.valueAt(index) : 0;
            // For models, selected means being the model named in defaultModelName; it does not
            // depend on selection mode.
            state.selected = item.getArModel().getName().equals(defaultModelName);
        }

        baseHolder.bind(item, state);
        // Rotation is applied on every bind so recycled views follow the current value.
        baseHolder.itemView.setRotation(rotation);

    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final long getItemId(int position) {
        return items.get(position).getItemId();
    }

    /**
     * Swaps the list. An empty old list is reported as an insert; otherwise positions shared by both
     * lists are reported changed, any surplus old tail removed, and any surplus new tail inserted.
     */
    public final void updateItems(List<? extends EffectItem> items) {
        boolean wereEmpty = this.items.isEmpty();
        // The value is positive when the list shrank. Old 5 and new 3 give 2, so positions 0..2
        // change and 3..4 are removed. Old 3 and new 5 give -2, so positions 0..2 change and 2
        // items are inserted at 3.
        int lengthChange = this.items.size() - items.size();
        this.items = items;
        if (wereEmpty) notifyItemRangeInserted(0, items.size());
        else notifyItemRangeChanged(0, items.size() + Math.min(0, lengthChange));

        // Items dropped from the tail of the old list
        if (lengthChange > 0)
            notifyItemRangeRemoved(items.size(), lengthChange);
        else if (lengthChange < 0 && !wereEmpty)
            notifyItemRangeInserted(items.size() + lengthChange, -lengthChange);
    }

    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        // Leaving selection mode wipes per-id numbers and progress and re-enables every effect
        // still tracked in the holder map. The full refresh then redraws all tiles.
        if (!selectionMode) {
            downloadProgress.clear();
            itemNumbers.clear();
            for (EffectItem item : holders.keySet()) {
                item.setDisabled(false);
            }
        }
        notifyDataSetChanged();
    }

    public final void setAnimationDisabled(boolean disabled, Animation animation) {
        // Only re-enabling clears the stored number and progress; disabling keeps them.
        if (!disabled) {
            itemNumbers.remove(animation.getItemId());
            downloadProgress.remove(animation.getItemId());
            animation.setDisabled(false);
        } else {
            animation.setDisabled(true);
        }

        notifyItemChanged(items.indexOf(animation));
    }

    /**
     * Stored for later binds, and pushed at once if a tracked holder still shows this effect.
     */
    public final void setDownloadProgress(EffectItem effect, int progress) {
        downloadProgress.put(effect.getItemId(), progress);

        BaseViewHolder videoEffectViewHolder = holders.get(effect);
        // The id check skips a holder that was recycled onto a different item after it was
        // tracked.
        if (videoEffectViewHolder != null && videoEffectViewHolder.getItem().getItemId() == effect.getItemId()) {
            videoEffectViewHolder.updateProgress(progress);
        }
    }

    final int findAnimationPosition(String name) {
        // Returns the first AR-animation position whose name matches, or -1 when none does.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemType() == 2 && items.get(i).getArAnimation().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The selection reached or left its limit: every item may change its enabled look. */
    final void onSelectionLimitChanged() {
        notifyDataSetChanged();
    }

    public final void clearHighlights() {

        // Selected animations keep their highlight; every other item loses it and is redrawn.
        for (int i = 0; i < items.size(); i++) {
            if (selectedAnimations.indexOf(items.get(i).getArAnimation()) == -1) {
                highlightedAnimations.remove(items.get(i).getArAnimation());
                notifyItemChanged(i);
            }
        }
    }
}
