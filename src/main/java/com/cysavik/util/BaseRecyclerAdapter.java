/*
 * Gives recycler adapters notify helpers that fall back to a full refresh at the first row; any
 * other position gets the matching single-item notification.
 */
package com.cysavik.util;

import android.support.v7.widget.RecyclerView;

/**
 * Base class for recycler adapters. A change at position 0 refreshes the whole list.
 */
public abstract class BaseRecyclerAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T> {

    public final void notifyItemRemovedSafely(int position) {
        // Position 0 goes through notifyDataSetChanged, so no item animation runs there; position
        // 3, for example, calls notifyItemRemoved(3).
        if (position == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    public final void notifyItemInsertedSafely(int position) {
        if (position == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemInserted(position);
        }
    }

    public final void notifyItemChangedSafely(int position) {
        if (position == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(position);
        }
    }
}
