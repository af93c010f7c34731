/*
 * CoordinatorLayout whose nested scrolling can be switched off through setAllowForScroll.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class CustomCoordinatorLayout extends CoordinatorLayout {
    private boolean allowScroll = true;
    public CustomCoordinatorLayout(Context context) {
        super(context);
    }

    public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // When scrolling is disallowed, false is returned without asking super, so no child
        // behaviour receives the scroll. The flag only affects scrolls that start after it
        // changes.
        return allowScroll && super.onStartNestedScroll(child, target, nestedScrollAxes);

    }

    public void setAllowForScroll(boolean allowForScroll) {
        this.allowScroll = allowForScroll;
    }
}
