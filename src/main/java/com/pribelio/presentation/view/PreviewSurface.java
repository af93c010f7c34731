/*
 * Shrinks a SurfaceView's measured size to the largest box that has the set width-to-height ratio
 * and fits inside what the parent allowed.
 */
package com.pribelio.presentation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PreviewSurface extends SurfaceView {

    private static final String TAG = PreviewSurface.class.getSimpleName();
    /**
     * Width divided by height; 1.0 makes a square.
     */
    private float aspectRatio = 1.0f;

    public PreviewSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float measureRatio = width / (float) height;
        int newWidth, newHeight;
        // Example: a 1080x1920 measure gives measureRatio 0.5625; with aspectRatio 1.0 the else-if
        // branch keeps width 1080 and sets height 1080. With 1000x1000 and aspectRatio 0.5, this
        // branch gives width 500 and height 1000.
        if (aspectRatio < measureRatio) {
            newWidth = (int) (height * aspectRatio);
            newHeight = height;
        } else if (aspectRatio > measureRatio) {
            newWidth = width;
            newHeight = (int) (width / aspectRatio);
        } else {
            newWidth = width;
            newHeight = height;
        }
        new StringBuilder("width = ").append(width).append(" height = ").append(height)
                .append(" newWidth = ").append(newWidth).append(" newHeight ").append(newHeight);
        setMeasuredDimension(newWidth, newHeight);
    }

    public void setAspectRatio(float aspectRatio) {
        // Read only in onMeasure, so a new value applies at the next measure pass.
        this.aspectRatio = aspectRatio;
    }
}
