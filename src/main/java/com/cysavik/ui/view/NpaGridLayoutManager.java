/*
 * Grid layout manager with predictive item animations turned off. The context-only constructor
 * builds a single-column vertical grid that is not reversed, and the other constructor passes XML
 * attributes through.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class NpaGridLayoutManager extends GridLayoutManager {

	public NpaGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NpaGridLayoutManager( Context context) {
		super(context, 1, GridLayoutManager.VERTICAL, false);
	}

	/**
	 * Disable predictive animations.
	 */
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

}
