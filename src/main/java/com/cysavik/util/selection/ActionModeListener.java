package com.cysavik.util.selection;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the multi-selection of rows in a message list. A long press turns selection mode on and
 * selects the row; while selection mode is on a tap toggles the row instead of opening it. The
 * selection is kept as adapter positions.
 */
public class ActionModeListener {
    private final List<Integer> selectedPositions = new ArrayList<>();
    /**
     * True while selection mode is on.
     */
    public boolean enabled;
    private boolean actionModeActive;
    private boolean firstPrepared;
    /**
     * The list adapter whose rows are selected; refreshed when the selection is cleared.
     */
    public RecyclerView.Adapter root;

    public ActionModeListener() {
    }

    public ActionModeListener(RecyclerView.Adapter adapter) {
        this.root = adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.root = adapter;
    }

    public boolean isSelectionMode() {
        return enabled;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.enabled = selectionMode;
    }

    /**
     * Leaving selectable mode ends selection mode too.
     */
    public void setSelectable(boolean selectable) {
        this.enabled = selectable;
    }

    public void setActionModeActive(boolean active) {
        this.actionModeActive = active;
    }

    public boolean isActionModeActive() {
        return actionModeActive;
    }

    /**
     * Called when the action mode prepares its menu the first time.
     */
    public void onFirstPrepare() {
        firstPrepared = true;
        actionModeActive = true;
    }

    public void select(RecyclerView.ViewHolder holder) {
        setSelected(holder, true);
    }

    public void selectHolder(RecyclerView.ViewHolder holder) {
        setSelected(holder, true);
    }

    /**
     * Outside selection mode nothing happens and false is returned, so the tap goes on to open the
     * row. Inside it the row's selection is toggled and true is returned; an emptied selection ends
     * selection mode.
     */
    public boolean tapSelection(RecyclerView.ViewHolder holder) {
        if (!enabled) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(holder, !selectedPositions.contains(position));
        if (selectedPositions.isEmpty()) {
            enabled = false;
        }
        return true;
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    public List<Integer> getSelectedItems() {
        return new ArrayList<>(selectedPositions);
    }

    /**
     * The selected positions in list order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedPositions);
        Collections.sort(positions);
        return positions;
    }

    public void clearSelection() {
        selectedPositions.clear();
        if (root != null) {
            root.notifyDataSetChanged();
        }
    }

    private void setSelected(RecyclerView.ViewHolder holder, boolean selected) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Integer boxed = position;
        if (selected) {
            if (!selectedPositions.contains(boxed)) {
                selectedPositions.add(boxed);
            }
        } else {
            selectedPositions.remove(boxed);
        }
        if (holder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) holder).setChecked(selected);
        }
    }
}
