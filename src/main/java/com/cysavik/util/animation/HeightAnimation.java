/*
 * Animates a view's height in a straight line from a start value to a target value. On every frame
 * it rewrites the view's layout height and requests a new layout pass.
 */
package com.cysavik.util.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class HeightAnimation extends Animation
{

    public HeightAnimation(final View view, final int targetHeight, final int viewHeight)
    {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = viewHeight;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t)
    {
        // The cast truncates: with start 100 and target 300, interpolatedTime 0.5 gives 200, and
        // at 1.0 the exact target is reached.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public final boolean willChangeBounds()
    {
        // Reports that the animation changes layout bounds, since each frame changes the height.
        return true;
    }

    private View view;
    private final int targetHeight;
    private int startHeight;
}
