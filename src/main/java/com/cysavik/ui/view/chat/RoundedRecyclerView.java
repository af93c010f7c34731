/*
 * FlingRecyclerView drawn inside a white rounded rectangle. Before its children are drawn, it
 * fills that rectangle and clips the canvas to the same rounded path, using the radius from
 * R.dimen.allchats_shape_radius. The path and paint are created on the first draw and reused after
 * that.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.cnsn.R;

public class RoundedRecyclerView extends FlingRecyclerView {

    private Path clipPath;

    /**
     * Starts as 0,0,0,0, so the first draw at a non-zero size builds the path.
     */
    private RectF bounds = new RectF();

    private Paint paint;

    public RoundedRecyclerView(Context context) {
        super(context);
    }

    public RoundedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (clipPath == null) {
            clipPath = new Path();
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
        }

        // Read on every draw. The fill uses it each time, while the clip path picks it up only
        // when the size changes.
        final float radius = getContext().getResources().getDimension(R.dimen.allchats_shape_radius);

        // The path is rebuilt only when the width or height changes.
        if (bounds.bottom != getHeight() || bounds.right != getWidth()) {
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }

        canvas.drawRoundRect(bounds, radius, radius, paint);

        try {
            canvas.clipPath(clipPath);
        } catch (UnsupportedOperationException e) {
            // fall back to software rendering when path clipping is unsupported
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException e1) {
                // ignored
            }
        }

        super.dispatchDraw(canvas);
    }
}
