/*
 * Makes a text view measure as a square and centers its normally measured content inside it.
 * onMeasure grows the shorter side to match the longer one and records the gap, and draw shifts
 * the canvas by half that gap, so draw depends on a measure pass having run first.
 */
package com.cysavik.map.domain.clusterutil.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView
{
    private int offsetX = 0;
    private int offsetY = 0;

    public SquareTextView(Context context)
    {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int dimension;

        // Example: measured 80 wide and 50 high gives an 80 by 80 view with offsetY 30, so draw
        // moves the content down 15 pixels.
        dimension = Math.max(width, height);
        if (width > height)
        {
            offsetY = width - height;
            offsetX = 0;
        }
        else
        {
            offsetY = 0;
            offsetX = height - width;
        }

        setMeasuredDimension(dimension, dimension);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.translate(offsetX/2, offsetY/2);
        super.draw(canvas);
    }
}
