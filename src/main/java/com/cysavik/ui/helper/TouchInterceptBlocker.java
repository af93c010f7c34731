/*
 * Intercepts every touch on the RecyclerView it is added to and ignores the events, so items and
 * scrolling get no touches while attached.
 */
package com.cysavik.ui.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public final class TouchInterceptBlocker implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
