/*
 * Hides a FloatingActionButton while nested scrolling under a CoordinatorLayout consumes positive
 * dy and shows it again on negative dy, by accepting vertical nested scrolls and reacting in
 * onNestedScroll.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class ScrollingFabBehavior extends FloatingActionButton.Behavior {

	/**
	 * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior when it is
	 * named in a layout attribute.
	 */
	public ScrollingFabBehavior(Context context, AttributeSet attrs) {
	}

	// Modify Behavior for capturing nested scroll events
	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		FloatingActionButton fab = (FloatingActionButton) child;
		super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

		if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
			fab.hide();
		} else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE) {
			fab.show();
		}
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int scrollAxes) {
		FloatingActionButton fab = (FloatingActionButton) child;
		// Only scrollAxes exactly equal to the vertical flag is accepted here; any other value,
		// including a combined mask, goes to the superclass.
		if (scrollAxes == View.SCROLL_AXIS_VERTICAL)
			return true;
		else
			return super.onStartNestedScroll(coordinatorLayout, fab, directTargetChild, target, scrollAxes);
	}
	
}
