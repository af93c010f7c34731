/*
 * Callback asked to begin dragging the given holder.
 */
package com.cysavik.ui.adapter.touch;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
