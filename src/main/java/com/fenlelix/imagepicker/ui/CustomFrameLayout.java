/*
 * Frame layout that can make itself square and stretches every child over its whole measured area.
 * The XML constructor reads two boolean attributes once; onMeasure then uses the width spec for
 * both sides when matchWidth is set, else the height spec when matchHeight is set, and onLayout
 * sizes each child to the measured width and height and places it at the origin.
 */
package com.fenlelix.imagepicker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cysavik.cnsn.R;

public class CustomFrameLayout extends FrameLayout {
    private boolean matchWidth;
    private boolean matchHeight;


    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomView,
                0, 0);

        try {
            // Indexes 0 and 1 follow the attribute order in the CustomView styleable, and both
            // default to false; the one-argument constructor leaves both flags false.
            matchWidth = styledAttrs.getBoolean(0, false);
            matchHeight = styledAttrs.getBoolean(1, false);
        } finally {
            styledAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (matchWidth) {
            // Both sides take the width spec, so a view given a 300-pixel width ends up 300 by
            // 300, as tall as it is wide.
            setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
        } else if (matchHeight) {
            setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Padding is not taken into account
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Cast holds only for FrameLayout params, which children of this FrameLayout get by
            // default.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Stretch each child to the measured size
            layoutParams.height = getMeasuredHeight();
            layoutParams.width = getMeasuredWidth();
            // Writing the size into the layout params keeps a later measure pass in step with the
            // forced size.
            child.setLayoutParams(layoutParams);
            child.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

}
