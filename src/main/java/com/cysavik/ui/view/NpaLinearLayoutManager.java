/*
 * Linear layout manager with predictive item animations turned off. The context-only constructor
 * builds a vertical, non-reversed list, and the other constructor passes XML attributes through.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class NpaLinearLayoutManager extends LinearLayoutManager {

  public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public NpaLinearLayoutManager(Context context) {
    super(context, VERTICAL, false);
  }

	/**
	* Disable predictive animations.
	*/
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

}
