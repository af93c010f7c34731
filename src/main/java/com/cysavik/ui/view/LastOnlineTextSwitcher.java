/*
 * Switches between two LastOnlineTextView children, preparing the incoming child before the base
 * switcher receives the text.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;

import com.cysavik.cnsn.R;

public class LastOnlineTextSwitcher extends TextSwitcher {
	public LastOnlineTextSwitcher(Context context) {
		super(context);
	}

	public LastOnlineTextSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence txt) {
		((LastOnlineTextView) getNextView()).setEllipsize(TextUtils.TruncateAt.END);
		// Only an exact match with the online string clears the margins and scroll left by an
		// earlier scroll animation. The child's layout params must be FrameLayout params.
		if (txt.toString().equals(getContext().getString(R.string.online))) {
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) getNextView().getLayoutParams());
			layoutParams.rightMargin = 0;
			layoutParams.leftMargin = 0;
			getNextView().setLayoutParams(layoutParams);
			getNextView().setScrollX(0);
		}
		super.setText(txt);
	}

	/**
	 * Reads the currently shown child, not the one the next setText will fill.
	 */
	public String getText() {
		return ((LastOnlineTextView) getCurrentView()).getText().toString();
	}
}
