/*
 * Backs a RecyclerView of sticker animations, where each row is a StickerViewHolder bound with its
 * Animation. Each row also gets a primary and a secondary progress, both looked up by animation
 * id, plus the adapter-wide disabled flag. Clicks go to the listener that is handed to every
 * holder when it is created. Turning disabled off clears all stored progress and redraws every
 * row.
 */
package com.pribelio.presentation.onlineeditor;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.pribelio.presentation.view.StickerViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StickerAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(Animation animation);
    }

    /**
     * Shared by every row and read only at bind time, so a change shows only after the
     * notifyDataSetChanged in setDisabled.
     */
    private boolean disabled;
    List<Animation> animations = new ArrayList<>();
    OnItemClickListener listener;
    /**
     * Keyed by animation id; an id with no entry binds as 0, and secondaryProgresses works the
     * same way.
     */
    LongSparseArray<Integer> progresses = new LongSparseArray<>();
    LongSparseArray<Integer> secondaryProgresses = new LongSparseArray<>();
    HashMap<Animation, StickerViewHolder> boundHolders = new HashMap<>();

    @Override
    public long getItemId(int position) {
        // Uses the id of the animation at that position, so position must be within the bounds of
        // animations.
        return animations.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return animations.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_videoeditor_sticker, parent, false);
        // listener is read here, so it must be set before holders are created; holders made
        // earlier keep the value they were given.
        return new StickerViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerViewHolder holderView = (StickerViewHolder) holder;

        Animation animation = animations.get(position);
        // indexOfKey returns a negative number when the id is absent, which selects the 0 default.
        int index = progresses.indexOfKey(animation.getId());
        int progress = index >= 0 ? progresses.valueAt(index) : 0;
        int secondaryIndex = secondaryProgresses.indexOfKey(animation.getId());
        int secondaryProgress = secondaryIndex >= 0 ? secondaryProgresses.valueAt(secondaryIndex) : 0;
        new StringBuilder("onBindViewHolder ").append(animation.getId()).append(" progress ").append(progress)
                .append(" disable ").append(disabled);
        holderView.bind(animation, progress, secondaryProgress, disabled);
        // While disabled, remember which holder shows each animation
        if (disabled) {
            this.boundHolders.put(animation, holderView);
        } else if (this.boundHolders.size() > 0) {
            // Any bind while enabled drops the whole map, so it only holds holders bound since the
            // last switch to disabled.
            this.boundHolders.clear();
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // Only enabling resets progress; disabling keeps existing values so rows still show them
        // under the grayscale filter.
        if (!disabled) {
            this.secondaryProgresses.clear();
            this.progresses.clear();
        }
        notifyDataSetChanged();
    }
}
