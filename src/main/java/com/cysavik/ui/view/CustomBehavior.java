/*
 * FloatingActionButton behaviour that also makes the button depend on any AppBarLayout. It answers
 * every dependency change with false and never runs the base handling.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.util.AppUtils;

public class CustomBehavior extends FloatingActionButton.Behavior {
    private int offset;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) ||
                (dependency instanceof AppBarLayout);
    }

    /**
     * CoordinatorLayout calls this two-argument form when the behaviour is named in layout XML.
     */
    public CustomBehavior(Context context, AttributeSet attrs) {
        offset = AppUtils.getToolbarHeight(context);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return false;
    }
}
