/*
 * Horizontal linear layout manager whose smooth scroll gets its time from an estimated distance.
 * smoothScrollToPosition estimates that distance from the attached child count and a dimension. It
 * then starts a DistanceScroller, which scales the time for each dx step against that distance.
 * Horizontal scrolling can be switched off through setSmoothScrollbarEnabled.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

	/**
	 * Set by setSmoothScrollbarEnabled, which does not call the base setter; here the flag only
	 * gates canScrollHorizontally.
	 */
	private boolean smoothScrollEnabled = true;

	public LinearLayoutManagerWithSmoothScroller(Context context) {
		super(context, HORIZONTAL, false);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		// Negative positions and a RecyclerView with no attached child return without scrolling.
		if (position < 0) {
			return;
		}

		View firstChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
		if (firstChild == null) return;
		int firstViewAdapterPos = recyclerView.getChildPosition(firstChild);
		// Example: 5 attached children at 60 px each give 300 px. A zero result falls back to 500
		// dp.
		int distance =
		 recyclerView.getChildCount() * recyclerView.getResources().getDimensionPixelSize(R.dimen.sticker_search_height);
		if (distance == 0) {
			distance = AppUtils.dpToPx(500, recyclerView.getContext());
		}

		DistanceScroller scroller = new DistanceScroller(recyclerView.getContext(), distance);
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}

	@Override
	public void setSmoothScrollbarEnabled(boolean enabled) {
		smoothScrollEnabled = enabled;
	}

	@Override
	public boolean canScrollHorizontally() {
		return smoothScrollEnabled && super.canScrollHorizontally();
	}

	private final class DistanceScroller extends LinearSmoothScroller {
		private final float distance;
		private final float duration;

		public DistanceScroller(Context context, int distance) {
			super(context);
			// The distance used for timing is at least 80 dp.
			this.distance = distance < AppUtils.dpToPx(80, context) ? AppUtils.dpToPx(80, context) : distance;

			new StringBuilder("Utils.dpToPx(MIN_DP)").append(AppUtils.dpToPx(80, context))
			  .append(", distance").append(this.distance).toString();
			final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			final float millisecondsPerPx = calculateSpeedPerPixel(displayMetrics);
			// The duration uses the unclamped constructor argument. Distances of 500 dp or more
			// get 300 ms, which the floor below lifts to 400 ms. Shorter ones get |distance| ×
			// ms-per-px × 5, e.g. 200 px at 0.5 ms/px gives 500 ms.
			int interimDuration = 300;
			if (distance < AppUtils.dpToPx(500, context)) {
				interimDuration = (int) (Math.abs(distance) * millisecondsPerPx * 5f);
			}
			duration = interimDuration < 400 ? 400 : interimDuration;
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
		}

		@Override
		protected final int calculateTimeForScrolling(int dx) {
			// Time grows linearly with dx: with a duration of 400 and distance 200, dx 1000 takes
			// 2000 ms.
			final float proportion = (float) dx / distance;
			final int result = (int) (duration * proportion);
			return result;
		}
	}

}
