/*
 * Image view that measures normally and then sets its height to its measured width.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class SquareWidthImageView extends CustomImageView {

    public SquareWidthImageView(Context context) {
        super(context);
    }

    public SquareWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: 300×120 becomes 300×300; the height spec is not consulted again.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
