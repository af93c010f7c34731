/*
 * Horizontal scroll view that, on every scroll change while a stored preference flag is true,
 * sends an analytics event for the provider swipe and writes the flag as true.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.GoogleAnalyticsTracker;

public class ProviderScrollView extends HorizontalScrollView
{
	private static final String TAG = "ProviderScrollView";

	public ProviderScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProviderScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The flag defaults to false, so nothing is sent until something else stores true under
		// this key.
		if(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("jhh6533fklldsewq", false)) {
			GoogleAnalyticsTracker.sendEvent("Invite", "Invite provider swipe");
			TinyDbWrap.TinyDbHolder.getInstance().putBoolean("jhh6533fklldsewq", true);
		}
		// The base class's scroll handling still runs after the check.
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
