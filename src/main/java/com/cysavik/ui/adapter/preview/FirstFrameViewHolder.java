/*
 * Empty holder for the first preview list row, which binds nothing.
 */
package com.cysavik.ui.adapter.preview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class FirstFrameViewHolder extends RecyclerView.ViewHolder {
    public FirstFrameViewHolder(final View view) {
        super(view);
    }
}
