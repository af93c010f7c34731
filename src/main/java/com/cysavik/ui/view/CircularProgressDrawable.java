package com.cysavik.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A ring that fills clockwise from the top as its progress (0..1) grows. The track is a full circle
 * in trackColor, the filled arc is drawn in ringColor, and the area inside the ring in
 * progressColor. "progress" and "ringColor" have setters so an ObjectAnimator can drive them.
 */
public class CircularProgressDrawable extends Drawable {

    /** The values a caller collects before building the drawable. */
    public static class DrawableConfig {
        public int ringSize;
        public float progress;
        public int ringColor;
        public int trackColor;
        public int progressColor;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int alpha = 255;
    private final int ringSize;
    private float progress;
    private int ringColor;
    private int trackColor;
    private int progressColor;

    public CircularProgressDrawable(int ringSize, float progress, int ringColor, int trackColor, int progressColor) {
        this.ringSize = ringSize;
        this.progress = progress;
        this.ringColor = ringColor;
        this.trackColor = trackColor;
        this.progressColor = progressColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float half = ringSize / 2f;
        float radius = size / 2f - half;
        if (radius <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();

        paint.setStyle(Paint.Style.FILL);
        setPaintColor(progressColor);
        canvas.drawCircle(cx, cy, radius - half, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringSize);
        setPaintColor(trackColor);
        canvas.drawCircle(cx, cy, radius, paint);

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        setPaintColor(ringColor);
        canvas.drawArc(arcBounds, -90f, 360f * progress, false, paint);
    }

    private void setPaintColor(int color) {
        paint.setColor(color);
        paint.setAlpha((color >>> 24) * alpha / 255);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public int getRingColor() {
        return ringColor;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
