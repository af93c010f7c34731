/*
 * Callback that receives the clicked item, typed by T.
 */
package com.cysavik.listeners;

public interface OnItemClickListener<T> {
    void onItemClick(final T selectedItem);
}
