/*
 * Receives swipe and move events for adapter positions.
 */
package com.cysavik.ui.adapter.touch;

public interface ItemTouchListener {
    void onItemSwiped(int adapterPosition);

    boolean onItemMoved(int fromPosition, int toPosition);
}
