package com.cysavik.util.selection;

import android.view.View;

/**
 * A selectable message row whose check state is its selected state: the selection controller's
 * check goes to {@link #setSelected(boolean)}.
 */
public abstract class BaseSelectableViewHolder extends SelectableViewHolder implements Selectable {
    protected boolean selectable = true;

    public BaseSelectableViewHolder(View itemView, ActionModeListener selectionListener) {
        super(itemView, selectionListener);
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
