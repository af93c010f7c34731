/*
 * Overscroll container around a ViewPager it creates itself. It reports a horizontal direction and
 * whether the pager is at its first or last page, so the container can allow a pull at that edge.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class OverscrollViewPager extends OverscrollContainer {

	public OverscrollViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final boolean isReadyForPullEnd() {
		final ViewPager v = (ViewPager) getOverscrollView();
		final PagerAdapter adapter = v.getAdapter();
		// Pulling at the end needs a non-empty adapter with its last page current.
		return adapter != null && adapter.getCount() > 0 && v.getCurrentItem() == adapter.getCount() - 1;
	}

	@Override
	protected final boolean isReadyForPullStart() {
		final ViewPager v = (ViewPager) getOverscrollView();
		final PagerAdapter adapter = v.getAdapter();
		// The adapter count is not checked here, so an empty adapter with current item 0 also
		// counts as ready.
		return adapter != null && v.getCurrentItem() == 0;
	}

	@Override
	protected OverscrollDirection getOverscrollDirection() {
		return OverscrollDirection.Horizontal;
	}

	@Override
	protected final View createOverscrollView() {
		return new ViewPager(getContext());
	}

}
