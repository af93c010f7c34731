/*
 * Image view that measures normally and then sets its width to its measured height.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class SquareHeightImageView extends CustomImageView {

    public SquareHeightImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a normal measure of 120×48 ends as 48×48; the width spec is not consulted
        // again.
        int height = getMeasuredHeight();
        setMeasuredDimension(height, height);
    }
}
