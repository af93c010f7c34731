/*
 * An image view that can be forced square. Attributes from the CustomView styleable decide whether
 * both sides follow the width spec or the height spec; otherwise the view measures as a normal
 * ImageView.
 */
package com.fenlelix.imagepicker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cysavik.cnsn.R;

public class PickedImageView extends ImageView
{
	private static final String TAG = PickedImageView.class.getSimpleName();
	/**
	 * These flags are per instance, set from the attributes this view was inflated with.
	 */
	private boolean matchWidth, matchHeight;

	/**
	 * Created in code, both flags stay false and measuring is unchanged.
	 */
	public PickedImageView(Context context)
	{
		super(context);
	}

	public PickedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.CustomView,
				0, 0);

		try
		{
			// Read by index in the styleable array, so reordering its attributes changes which
			// flag each value sets.
			matchWidth = a.getBoolean(0, false);
			matchHeight = a.getBoolean(1, false);
		}
		finally
		{
			// Recycled in finally, so the TypedArray goes back even if a read throws.
			a.recycle();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		// The width flag wins when both flags are set.
		if (matchWidth)
		{
			setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
		}
		else if (matchHeight)
			setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
