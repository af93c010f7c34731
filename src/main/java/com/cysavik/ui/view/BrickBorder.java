/*
 * Draws a horizontal row of rounded, outlined bricks across the view's width. onMeasure works out
 * the brick rectangles and corner radius from the measured size, and onDraw paints each rectangle
 * with a fill and then an outline. When not even one brick fits, bricks stays null and nothing is
 * drawn.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

public class BrickBorder extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cornerRadius;
    private RectF[] bricks;

    public BrickBorder(Context context) {
        super(context);
    }

    public BrickBorder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BrickBorder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BrickBorder(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int cellSize = AppUtils.dpToPx(10, getContext());
        // Each brick is 10 dp wide, and the extra 3 px in the divisor guarantees a gap of at least
        // 3 px per brick. Example at 1x density with a 100 px width: 100 / 13 gives 7 bricks.
        int numberOfCells = getMeasuredWidth() / (cellSize + 3);
        int cellHeight = getMeasuredHeight();
        bricks = null;
        if (numberOfCells != 0) {
            int total = getMeasuredWidth() - (cellSize * numberOfCells);
            // The leftover width becomes the gap after each brick. It is divided as an int before
            // becoming a float, so any remainder stays empty at the right edge. In the example,
            // 100 - 70 = 30 and 30 / 7 = 4, so bricks start at 0, 14, 28 and so on.
            float specialOffset = total / numberOfCells;

            cornerRadius = AppUtils.dpToPx(2, getContext());
            cellHeight = getMeasuredHeight();
            // Bricks are rebuilt on every measure that yields any cells, so they follow the
            // current size.
            if (bricks == null) {
                bricks = new RectF[numberOfCells];
                float offset = 0;
                for (int i = 0; i < numberOfCells; i++) {
                    // The 1 px inset keeps the 2 px stroke, which is centred on the edge, inside
                    // the view.
                    bricks[i] = new RectF(
                            offset + 1
                            , 1
                            , offset + cellSize
                            , cellHeight - 1
                    );
                    offset += cellSize + specialOffset;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bricks == null) {
            return;
        }
        for (RectF rectF : bricks) {
            // Fill and outline share one paint, so colour and style are reset before each pass.
            // The fill goes first so the outline lies on top of it.
            paint.setColor(ContextCompat.getColor(getContext(), R.color.brick_bg));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.brick_stroke));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        }
    }
}
