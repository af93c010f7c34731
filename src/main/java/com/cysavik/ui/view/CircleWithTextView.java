/*
 * Draws a filled half_white circle, with optional centred text in app_color, over the view's
 * normal content. The text size is reset on every measure, and setText stores the string and
 * triggers a redraw.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppFonts;

public class CircleWithTextView extends View {

    private Paint circlePaint;
    private TextPaint textPaint;
    private String text;

    public CircleWithTextView(Context context) {
        this(context, null);
    }

    public CircleWithTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleWithTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CircleWithTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(getContext().getResources().getColor(R.color.half_white));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(AppFonts.InstanceHolder.getInstance().mediumTypeface);
        textPaint.setColor(getContext().getResources().getColor(R.color.app_color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Text size follows the width: a 40 px wide view gets 28 px text.
        float textSize = getMeasuredWidth() * 0.7f;
        textPaint.setTextSize(textSize);
    }

    @Override
    public void draw(Canvas canvas) {
        // Overriding draw and calling super first places the circle and text above the background
        // and the view's own content.
        super.draw(canvas);
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        // The radius comes from the height alone, so in a view wider than it is tall the circle
        // does not reach the sides.
        int radius = getHeight() / 2;

        canvas.drawCircle(x, y, radius, circlePaint);

        if (text != null) {
            int xPos = canvas.getWidth() / 2;
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs are vertically centred. With ascent -20 and descent 6, the
            // baseline sits 7 px below the centre.
            int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

            canvas.drawText(text, xPos, yPos, textPaint);
        }

    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
