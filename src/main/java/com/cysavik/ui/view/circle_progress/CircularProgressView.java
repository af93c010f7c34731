package com.cysavik.ui.view.circle_progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Round progress ring. Determinate mode draws an arc for progress out of 100 from the start
 * angle; indeterminate mode draws a quarter arc that spins while the animation runs.
 */
public class CircularProgressView extends View {
    private static final float MAX_PROGRESS = 100f;
    private static final long SPIN_DURATION = 1000L;

    public boolean isIndeterminate;
    private float progress;
    private float startAngle = -90f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator spinAnimator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
    }

    public void setIndeterminate(boolean indeterminate) {
        isIndeterminate = indeterminate;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Spins the ring while indeterminate; does nothing in determinate mode.
     */
    public void startAnimation() {
        stopAnimation();
        if (!isIndeterminate) {
            return;
        }
        final float from = startAngle;
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(SPIN_DURATION);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.addUpdateListener(animation -> {
            startAngle = (from + (float) animation.getAnimatedValue()) % 360f;
            invalidate();
        });
        spinAnimator.start();
    }

    public void stopAnimation() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }

    /**
     * Restarts from the top of the ring.
     */
    public void resetAnimation() {
        stopAnimation();
        startAngle = -90f;
        if (isIndeterminate) {
            startAnimation();
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float sweep = isIndeterminate ? 90f : 360f * progress / MAX_PROGRESS;
        canvas.drawArc(bounds, startAngle, sweep, false, paint);
    }
}
