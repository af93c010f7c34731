/*
 * Toggle button kept square by replacing its measured width with its measured height after the
 * normal measure pass.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SquareHeightToggleView extends ToggleButton {

    public SquareHeightToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareHeightToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareHeightToggleView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measure of 200×96 ends at 96×96; the width spec is not consulted again.
        final int height = getMeasuredHeight();
        setMeasuredDimension(height, height);
    }
}
