package com.cysavik.util.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row that can be part of a multi-selection. The selection controller checks and
 * unchecks it; whether it may be selected at all is set from outside.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {
    protected final ActionModeListener selectionListener;

    public SelectableViewHolder(View itemView, ActionModeListener selectionListener) {
        super(itemView);
        this.selectionListener = selectionListener;
    }

    public abstract void setChecked(boolean checked);

    public abstract void setActivated(boolean activated);

    public abstract void setSelectable(boolean selectable);
}
