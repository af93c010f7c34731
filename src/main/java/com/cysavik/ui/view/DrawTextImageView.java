/*
 * setSize must run before any render, because it supplies the bitmap size. One bitmap, canvas and
 * paint are reused until the bitmap is missing or recycled. setTextAndColor, setBackgroundColor
 * and setPadding only change what the next render draws.
 */
package com.cysavik.ui.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Image view that renders text inside a colored circle into a bitmap, optionally animating between colors.
 */
public class DrawTextImageView extends CustomImageView {

    private static final String TAG = "DrawTextImageView";

    /**
     * background color
     */
    private int color;
    private float innerPadding;
    private int width;
    private int height;
    private Canvas canvas;
    private Bitmap bitmap;
    private Paint paint;
    private int currentColor;
    private String text = "";
    /**
     * Set from setSize's color argument. renderBitmap clears old pixels only while currentColor
     * equals this value; otherwise it draws over them.
     */
    private int targetSize;

    /**
     * Only DEFAULT changes behaviour here, in onDraw.
     */
    private State state = State.USER_IMAGE;

    public DrawTextImageView(Context context) {
        super(context);
    }

    public DrawTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setSize(int width, int height, int color) {
        innerPadding = 0;
        this.width = width;
        this.height = height;
        this.targetSize = color;
        this.color = color;
    }

    private Bitmap renderBitmap(int color, boolean initCanvas) {
        if (initCanvas || bitmap == null || bitmap.isRecycled()) {
            // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();
        }
        drawCircleText(
                color,
                canvas,
                paint,
                text,
                innerPadding,
                width,
                height,
                currentColor == targetSize);
        return bitmap;
    }

    public static Bitmap createTextBitmap(int color, String text, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        drawCircleText(color, canvas, paint, text, 0, width, height, false);
        return bitmap;
    }

    private static void drawCircleText(int color, Canvas canvas, Paint paint, String text, float innerPadding, int width, int height, boolean firstTime) {
        canvas.save();
        if (firstTime) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        }

        // The paint is reused and was left set up for white text by the previous render, so it is
        // reset first.
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        // Text size is 40% of the height. For a 100 x 100 bitmap the centre is (50, 50), the
        // radius is 50 - innerPadding, and the baseline sits at 50 + 20 * 0.75 = 65.
        float rRect = height * 0.4f;
        int cX = width / 2;
        int cY = height / 2;

        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.drawCircle(cX, cY, cY - innerPadding, paint);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.WHITE);
        paint.setTextSize(rRect);
        canvas.drawText(text, cX - paint.measureText(text) / 2f, cY + ((rRect / 2) * .75f), paint);
        canvas.restore();
    }

    public final void setTextAndColor(String text, int color, boolean withAnimation) {
        // When the colour is unchanged, a render happens only if the text differs, which
        // TextUtils.equals checks null-safely.
        if (currentColor != color) {

            this.text = text;

            if (withAnimation) {
                // The animator re-renders on each frame from the current colour to the new one.
                // currentColor takes the target at once, so repeating the same call does not start
                // another animation.
                ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), this.color, color);
                va.addUpdateListener(animator -> onColorAnimated(animator));
                va.start();
                currentColor = color;
            } else {
                this.color = color;
                this.setImageBitmap(renderBitmap(this.color, false));
                currentColor = color;
            }
        } else {
            if (!TextUtils.equals(this.text, text)) {
                this.text = text;
                this.setImageBitmap(renderBitmap(this.color, false));
            }
        }
    }

    private void onColorAnimated(ValueAnimator animator) {
        color = (int) animator.getAnimatedValue();
        this.setImageBitmap(renderBitmap(this.color, false));
    }

    public void setPadding(float padding) {
        this.innerPadding = padding;
    }

    @Override
    public void setBackgroundColor(int color) {
        // This only stores the circle colour; the view's real background and current image stay as
        // they are.
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In DEFAULT, a missing or recycled bitmap is rendered and set as the image before the
        // normal draw.
        if (state == State.DEFAULT) {
            ensureBitmap(true);
        }
        super.onDraw(canvas);
    }

    public Bitmap getNotRecycledBitmap () {
        return ensureBitmap(false);
    }

    private Bitmap ensureBitmap(boolean showDefaultImage) {
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = renderBitmap(color, true);
            if (showDefaultImage) {
                setImageBitmap(bitmap);
            }
        }
        return bitmap;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public enum State {
        NOT_IMAGE,
        DEFAULT,
        USER_IMAGE
    }
}
