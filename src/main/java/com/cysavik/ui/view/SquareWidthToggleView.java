/*
 * Toggle button kept square by replacing its measured height with its measured width after the
 * normal measure pass.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SquareWidthToggleView extends ToggleButton {

    public SquareWidthToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareWidthToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareWidthToggleView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: 160×96 becomes 160×160; the height spec is not consulted again.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
