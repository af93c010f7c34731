/*
 * LinearLayout that measures its children normally and then forces its own width to equal its
 * measured height.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareHeightLinearLayout extends LinearLayout {

    public SquareHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareHeightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children keep the sizes from the first pass; only this layout's reported width changes,
        // so 300×80 becomes 80×80.
        int height = getMeasuredHeight();
        setMeasuredDimension(height, height);
    }
}
