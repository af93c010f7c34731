/*
 * Base for the effect tile holders. A click on the item view pushes the item last passed to bind
 * into the subject shared by all holders, and getItem returns that same item. The two progress
 * hooks do nothing here and are overridden by holders that show progress.
 */
package com.telrorix.presentation.main.control.holder;

import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telrorix.effects.model.EffectItem;

import io.reactivex.subjects.PublishSubject;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    protected EffectItem item;
    protected ColorMatrixColorFilter selectedFilter;

    private PublishSubject<EffectItem> clicks;

    public BaseViewHolder(View itemView, PublishSubject<EffectItem> clicks) {
        super(itemView);
        this.clicks = clicks;
        itemView.setOnClickListener(this::onItemClick);
    }

    private void onItemClick(View v) {
        clicks.onNext(item);
    }

    public void bind(EffectItem item, ItemState state) {
        this.item = item;
    }

    public final EffectItem getItem() {
        return item;
    }

    public void updateProgress(int progress){}

    public void updateLinearProgress(int p){}

    /**
     * One instance per item view, kept as its tag and refilled by the adapter before each bind.
     */
    public static final class ItemState {
        public int position;
        public int totalCount;
        public int downloadProgress;
        public int itemNumber;
        public boolean highlighted;
        public boolean selected;
    }
}
