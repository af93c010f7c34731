/*
 * ItemTouchHelper callback that turns drag and swipe gestures into calls on an ItemTouchListener.
 * It allows four-way drag in grids, and vertical drag plus horizontal swipe in other layouts.
 * Long-press drag and view swipe are both disabled, so a gesture must be started explicitly
 * through the helper. Moves are refused between rows of different view types. During a swipe the
 * row fades in step with its offset, and clearView restores full opacity.
 */
package com.cysavik.ui.adapter.touch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;

    public SwipeDragCallback(ItemTouchListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids allow dragging in all four directions but no swipe. Linear lists allow only
        // vertical drag and start/end swipe.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        // Drags have to be started by code, for example from a handle calling
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        // Swipe flags are declared, but touch on the row itself never starts a swipe.
        return false;
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView,
                                RecyclerView.ViewHolder source,
                                RecyclerView.ViewHolder target) {
        // This keeps, for example, a header type from being swapped with ordinary rows.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Notify the listener of the move
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

        // The helper treats the move as done regardless of the listener's boolean result.
        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Notify the listener of the dismissal
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public final void onChildDraw(Canvas c,
                                  RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  float dX, float dY,
                                  int actionState,
                                  boolean isCurrentlyActive) {
        // Alpha falls linearly with the horizontal offset. For example, with a width of 400 and dX
        // of -100, alpha is 1 - 100/400 = 0.75.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // This resets the fade from a swipe so a recycled view is not left translucent.
        viewHolder.itemView.setAlpha(1);
    }
}
