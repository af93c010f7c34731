/*
 * A recycler adapter for one grid page. It keeps a copy of the media list with nulls removed, and
 * binds each cell through ImageViewHolder together with the activity's current selection state. It
 * lets the owning fragment replace the whole list or redraw a single cell when the selection
 * changes.
 */
package com.fenlelix.imagepicker.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenlelix.imagepicker.model.MediaItem;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.util.BaseRecyclerAdapter;

import java.util.ArrayList;

public final class GalleryAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    private GalleryActivity activity;
    ArrayList<MediaItem> items;
    /**
     * Passed into every ImageViewHolder this adapter creates.
     */
    private final boolean showAll, videoMode;

    /**
     * Null entries are dropped and reported as non-fatal, so positions below always index real
     * items.
     */
    public GalleryAdapter(final GalleryActivity a, final ArrayList<MediaItem> items, boolean showAll, boolean videoMode) {
        this.activity = a;
        this.showAll = showAll;
        this.videoMode = videoMode;
        ArrayList<MediaItem> checkedList = new ArrayList<MediaItem>();
        for (MediaItem i : items) {
            if (i != null) {
                checkedList.add(i);
            } else {
                CysavikApp.reportNonFatal(new NullPointerException("item is null in gallery adapter constructor"));
            }
        }
        this.items = checkedList;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.img_pick_grid_item_gallery_thumbnail, parent, false), showAll, videoMode);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        final MediaItem item = this.items.get(position);
        // Selection is asked of the activity on each bind, so a recycled cell shows the current
        // state rather than the state it had before.
        imageViewHolder.bind(item, this.activity.isSelected(this.items.get(position)), position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /** Redraws the cell at position, so its selection mark follows the selection. */
    public void refreshSelection(Integer position) {
        notifyItemChanged(position);
    }

    /**
     * The incoming list is copied with nulls reported and skipped, and the whole grid is then
     * redrawn.
     */
    public void replaceItems(ArrayList<MediaItem> items) {
        this.items.clear();
        ArrayList<MediaItem> checkedList = new ArrayList<>();
        for (MediaItem item : items) {
            if (item == null) {
                CysavikApp.reportNonFatal(new NullPointerException("item is null in gallery adapter constructor"));
            } else {
                checkedList.add(item);
            }
        }
        this.items = checkedList;
        notifyDataSetChanged();
    }
}
