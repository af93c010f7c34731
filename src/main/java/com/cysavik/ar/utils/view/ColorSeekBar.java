package com.cysavik.ar.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of colours (a gradient through the colour seeds) with a thumb; dragging picks the colour
 * under the thumb. Positions run from 0 to the max position.
 */
public class ColorSeekBar extends View {
    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    public interface OnInitDoneListener {
        void done();
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colorSeeds = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private int maxPosition = 100;
    private int colorBarPosition;
    private int alphaBarPosition = 255;
    private boolean showAlphaBar = true;
    private int thumbHeight = 20;
    private int barHeight = 2;
    private OnColorChangeListener colorChangeListener;
    private OnInitDoneListener initDoneListener;
    private boolean initDone;

    public ColorSeekBar(Context context) {
        super(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = Math.max(1, maxPosition);
        invalidate();
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(maxPosition, position));
        invalidate();
        notifyChange();
    }

    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        invalidate();
    }

    public void setThumbHeight(int dp) {
        thumbHeight = dp;
        requestLayout();
    }

    public void setBarHeight(int dp) {
        barHeight = dp;
        requestLayout();
    }

    /** The colours of the bar, from an integer or colour array resource. */
    public void setColorSeeds(int arrayResId) {
        int[] seeds;
        try {
            seeds = getResources().getIntArray(arrayResId);
        } catch (Exception e) {
            seeds = new int[0];
        }
        if (seeds.length == 0) {
            android.content.res.TypedArray ta = getResources().obtainTypedArray(arrayResId);
            seeds = new int[ta.length()];
            for (int i = 0; i < seeds.length; i++) seeds[i] = ta.getColor(i, Color.BLACK);
            ta.recycle();
        }
        if (seeds.length > 0) colorSeeds = seeds;
        invalidate();
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    public void setOnInitDoneListener(OnInitDoneListener listener) {
        initDoneListener = listener;
        if (initDone && listener != null) listener.done();
    }

    /** Moves the thumb to the position of the seed colour closest to color. */
    public void setColor(int color) {
        int index = getColorIndexPosition(color);
        if (index >= 0) setColorBarPosition(index);
    }

    /** The thumb position whose colour is closest to color. */
    public int getColorIndexPosition(int color) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int p = 0; p <= maxPosition; p++) {
            int c = colorAt(p);
            long dr = Color.red(c) - Color.red(color);
            long dg = Color.green(c) - Color.green(color);
            long db = Color.blue(c) - Color.blue(color);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** The colour under the thumb. */
    public int getColor() {
        int c = colorAt(colorBarPosition);
        return showAlphaBar ? Color.argb(alphaBarPosition, Color.red(c), Color.green(c), Color.blue(c)) : c;
    }

    private int colorAt(int position) {
        if (colorSeeds.length == 1) return colorSeeds[0];
        float unit = (float) position / maxPosition * (colorSeeds.length - 1);
        int i = Math.min(colorSeeds.length - 2, (int) unit);
        float t = unit - i;
        int a = colorSeeds[i];
        int b = colorSeeds[i + 1];
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private void notifyChange() {
        if (colorChangeListener != null) {
            colorChangeListener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) dp(Math.max(thumbHeight, barHeight)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!initDone) {
            initDone = true;
            if (initDoneListener != null) initDoneListener.done();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dp(thumbHeight) / 2;
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float cy = getHeight() / 2f;
        float half = dp(barHeight) / 2;
        barPaint.setShader(new LinearGradient(left, 0, right, 0,
                colorSeeds.length > 1 ? colorSeeds : new int[]{colorSeeds[0], colorSeeds[0]},
                null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(left, cy - half, right, cy + half), half, half, barPaint);
        float x = left + (right - left) * colorBarPosition / maxPosition;
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, radius, thumbPaint);
        thumbPaint.setColor(colorAt(colorBarPosition));
        canvas.drawCircle(x, cy, radius * 0.75f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = dp(thumbHeight) / 2;
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        if (right <= left) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float f = (event.getX() - left) / (right - left);
                setColorBarPosition(Math.round(Math.max(0, Math.min(1, f)) * maxPosition));
                return true;
        }
        return super.onTouchEvent(event);
    }
}
