/*
 * A TextView that paints a solid bar along its bottom edge in the default text color. The bar is 2
 * dp tall, and setPadding adds that height to the bottom padding.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class UnderlineTextView extends TextView {

    private final Paint paint = new Paint();
    private int underlineHeight = 0;

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Example: at density 3.0, 2 dp gives 6 px; the int cast drops any fractional pixel.
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Every call adds the bar height, so callers pass the bottom padding they want above the
        // bar.
        super.setPadding(left, top, right, bottom + underlineHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(getTextColors().getDefaultColor());
        // Drawn after the text over the bottom underlineHeight pixels, across the full width.
        canvas.drawRect(0, getHeight() - underlineHeight, getWidth(), getHeight(), paint);
    }

}
