/*
 * Converts density-independent pixels to whole screen pixels, and returns the input unchanged when
 * no context is given.
 */
package com.cysavik.snapbutton;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils
{
	public static int dpToPx(int dp, Context context)
	{
		if (context == null)
		{
			return dp;
		} 
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
