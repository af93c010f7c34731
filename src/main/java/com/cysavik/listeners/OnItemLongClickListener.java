/*
 * Callback that receives the long-clicked item, typed by T.
 */
package com.cysavik.listeners;

public interface OnItemLongClickListener<T> {
    void onItemLongClick(final T selectedItem);
}
