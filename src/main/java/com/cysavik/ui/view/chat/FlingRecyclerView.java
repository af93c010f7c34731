/*
 * RecyclerView that scales fling velocities before the framework sees them: horizontal by
 * flingScaleDownX (default 1, unchanged) and vertical by flingScaleDownY (default 0.5). A fling
 * that starts while the list is already settling gets a further 16x vertical boost.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FlingRecyclerView extends RecyclerView {

    private float flingScaleDownX = 1f;
    private float flingScaleDownY = 0.5f;

    public FlingRecyclerView(Context context) {
        super(context);
    }

    public FlingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Compound assignment on an int truncates toward zero, e.g. 3 * 0.5 gives 1.
        velocityX *= flingScaleDownX;
        velocityY *= flingScaleDownY;
        // boost a fling that starts while the list is still settling
        if (getScrollState() == SCROLL_STATE_SETTLING) {
            // E.g. 2000 px/s becomes 1000 at the default factor, then 16000 while settling.
            velocityY *= 4 * 4;
        }
        return super.fling(velocityX, velocityY);
    }

    public void setFlingScaleDownFactorY(float flingScaleDownY) {
        this.flingScaleDownY = flingScaleDownY;
    }

    public void setFlingScaleDownFactorX(float flingScaleDownX) {
        this.flingScaleDownX = flingScaleDownX;
    }
}
