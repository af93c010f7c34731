/*
 * SwipeRefreshLayout that can store a name string through setName; its refresh behaviour is
 * unchanged.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private String name;
    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setName (String name) {
        this.name = name;
    }
}
