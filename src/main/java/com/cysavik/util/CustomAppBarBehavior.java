/*
 * Lets nested scrolling move the app bar only when a recycler view has been set and its content is
 * taller than its height minus a fixed offset; in every other case the scroll is refused.
 */
package com.cysavik.util;

import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CustomAppBarBehavior extends AppBarLayout.Behavior {
    private int heightOffset;
    @Nullable
    public RecyclerView       recyclerView;

    public CustomAppBarBehavior(int heightOffset) {
        this.heightOffset = heightOffset;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        AppBarLayout appbar = (AppBarLayout)child;
        if (recyclerView != null) {
            // Example: with a height of 1000 and an offset of 200, a scroll range of 900 exceeds
            // 800, so scrolling starts; a range of 700 does not.
            boolean isProfileIncreased = recyclerView.computeVerticalScrollRange() > recyclerView.getHeight() - heightOffset;
            if (isProfileIncreased) {
                boolean started = super.onStartNestedScroll(parent, appbar, directTargetChild, target, nestedScrollAxes);
                if (started) {
                    return true;
                }
            }
        }
        return false;
    }
}
