/*
 * ViewPager whose touch interception is decided per event by an optional listener. ENABLED
 * intercepts, DISABLED leaves the event to children, and INTERCEPT uses the pager's own logic.
 * With no listener set, or after detach clears it, the pager's own logic applies.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NestedScrollViewPager extends ViewPager {

	private ViewBoundListener nestedScrollListener;

	public NestedScrollViewPager(Context context) {
		super(context);
	}

	public NestedScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ViewBoundListener.STATE state = ViewBoundListener.STATE.INTERCEPT;

		new StringBuilder("onInterceptTouchEvent ").append(nestedScrollListener).toString();
		if (nestedScrollListener != null) {
			state = nestedScrollListener.performMotionEvent(ev);
		}

		switch (state){
			case ENABLED:
				return true;
			case DISABLED:
				return false;
			case INTERCEPT:
				try {
					return super.onInterceptTouchEvent(ev);
				} catch (IllegalArgumentException mE) {
					return false;
				}
			default:
				return true;

		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The listener is dropped on detach and must be set again after re-attaching.
		nestedScrollListener = null;
	}

	public void setNestedScrollListener(ViewBoundListener NestedScrollListener) {
		this.nestedScrollListener = NestedScrollListener;
	}

	public static interface ViewBoundListener {
		public static enum STATE {
			ENABLED,
			DISABLED,
			INTERCEPT;

			@Override public final String toString() {
				return name();
			}
		}
		/**
		 * Called with every event reaching onInterceptTouchEvent; the returned state chooses how
		 * that event is handled.
		 */
		public STATE performMotionEvent(final MotionEvent event);
	}


}
