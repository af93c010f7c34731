package com.cysavik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that keeps a width / height ratio: it takes the largest size of that ratio that fits the
 * space its parent offers. A ratio of 0 or less (the default) measures like a plain FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {

    private double targetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        if (targetAspect != aspectRatio) {
            targetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (targetAspect > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            int width = initialWidth - horizPadding;
            int height = initialHeight - vertPadding;
            if (width > 0 && height > 0) {
                double viewAspect = (double) width / height;
                if (viewAspect < targetAspect) {
                    // Too tall: keep the width, shrink the height.
                    height = (int) (width / targetAspect);
                } else {
                    // Too wide: keep the height, shrink the width.
                    width = (int) (height * targetAspect);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizPadding, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + vertPadding, View.MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
