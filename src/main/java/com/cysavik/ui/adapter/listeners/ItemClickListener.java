/*
 * Single callback for a click on a view bound to an object.
 */
package com.cysavik.ui.adapter.listeners;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(final View view, final Object o);
}
