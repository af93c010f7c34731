/*
 * Draws a circular image button with a translucent filled circle behind its drawable, and the
 * circle grows with the recorded sound level. The recorder calls onProgress with the time and
 * amplitude. It turns the amplitude into a growth capped at the stroke width and animates
 * animationProgress toward it. That animator calls setAnimationProgress, which invalidates the
 * view, and onDraw then paints the circle at radius plus that growth. Releasing a press animates
 * the growth back to zero over 100 ms. When recording is set, the drawable is painted at 80% of
 * its intrinsic size in place of normal ImageView drawing.
 */
package com.cysavik.ui.view.chat.attachments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.ui.view.CustomImageView;

public class AudioRecordButton extends CustomImageView implements AudioRecorder.RecordingProgressListener {
    /**
     * Latest recording time in seconds, set by onProgress.
     */
    public float time;
    /**
     * When true, the circle shows only while pressed and the drawable is drawn at reduced size.
     */
    public boolean   recording;
    private float    animationProgress;
    private int      centerX;
    private int      centerY;
    private int      color;
    private ObjectAnimator animator;
    private Paint    paint;
    private int      radius;
    private int      strokeWidth;

    public AudioRecordButton(Context context) {
        super(context);
        init(context, null);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AudioRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void onDraw(@NonNull Canvas canvas) {
        // The circle is drawn when not recording, or while the button is pressed.
        if (!recording || isPressed()) {
            canvas.drawCircle(centerX, centerY, radius + animationProgress, paint);
        }
        if (recording) {
            // Each side sits 0.4 of the intrinsic size from the center, so the drawable spans 80%
            // of its size. For example, a 100x100 view with a 60x60 drawable gets bounds 26 to 74
            // on both axes.
            getDrawable().setBounds((int) (((float) (getWidth() / 2)) - (getDrawable().getIntrinsicWidth() * 0.4f)), (int) (((float) (getHeight() / 2)) - (getDrawable().getIntrinsicHeight() * 0.4f)), (int) (((float) (getWidth() / 2)) + (getDrawable().getIntrinsicWidth() * 0.4f)), (int) (((float) (getHeight() / 2)) + (getDrawable().getIntrinsicHeight() * 0.4f)));
            getDrawable().draw(canvas);
            // Returning skips super.onDraw, so the drawable is not drawn a second time at the
            // scale type's size.
            return;
        }
        super.onDraw(canvas);
    }

    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (!pressed) {
            // The animation starts from whatever growth is current, so the circle shrinks smoothly
            // even in the middle of an animation.
            animator.setFloatValues(new float[]{this.animationProgress, 0.0f});
            animator.start();
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.centerX = w / 2;
        this.centerY = h / 2;
        // The base circle radius is half the drawable's intrinsic height, so a drawable must be
        // set before the view is sized.
        this.radius = getDrawable().getIntrinsicHeight() / 2;
    }

    private void setColor(int color) {
        // Each RGB channel is raised by 10 and clamped at 255 (250 becomes 255), and the alpha is
        // kept.
        this.color = Color.argb(Math.min(255, Color.alpha(color)), Math.min(255, Color.red(color) + 10), Math.min(255, Color.green(color) + 10), Math.min(255, Color.blue(color) + 10));
        this.paint.setColor(this.color);
        // Setting the alpha after the color overrides the alpha that was just set, so the circle
        // is always drawn at 75 of 255.
        this.paint.setAlpha(75);
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);
        this.paint = new Paint();
        // Here color is still 0; setColor below replaces it.
        this.paint.setColor(this.color);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // 4dp at density 2.0 gives 8px.
        this.strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
        int color = Color.BLACK;
        if (attrs != null) {
            // Attribute index 0 is read as the color (default black) and index 1 as the stroke
            // width (default 4dp).
            TypedArray array = context.obtainStyledAttributes(attrs, com.cysavik.cnsn.R.styleable.AudioRecordButton);
            color = array.getColor(0, Color.BLACK);
            this.strokeWidth = (int) array.getDimension(1, this.strokeWidth);
            array.recycle();
        }
        setColor(color);
        this.paint.setStrokeWidth(this.strokeWidth);
        // The animator finds getAnimationProgress and setAnimationProgress by this property name
        // through reflection, so renaming them breaks the animation. The 0 to 0 values are
        // replaced before each start.
        this.animator = ObjectAnimator.ofFloat(this, "animationProgress", new float[]{0.0f, 0.0f});
        this.animator.setDuration(100);
    }

    public float getAnimationProgress() {
        return this.animationProgress;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    @Override
    public final void onProgress(float seconds, double amplitude) {
        this.time = seconds;
        // Scale the 16-bit amplitude to a ring growth capped at the stroke width
        amplitude = ((this.strokeWidth * amplitude) / 32767.0d) * 10.0d;
        if (amplitude > this.strokeWidth) {
            amplitude = this.strokeWidth;
        }
        // Each update animates from the current growth, so rapid updates chain without jumps.
        this.animator.setFloatValues(new float[]{this.animationProgress, (float) amplitude});
        this.animator.start();
    }

    public int getCenterX() {
        return this.centerX;
    }

    public int getCenterY() {
        return this.centerY;
    }

    /**
     * Computed from the current drawable each call, unlike radius, which is set only on size
     * change.
     */
    public int getDrawableRadius() {
        return getDrawable().getIntrinsicHeight() / 2;
    }

    public float getTime() {
        StringBuilder stringBuilder = new StringBuilder("getTime time = ");
        stringBuilder.append(this.time);
        return this.time;
    }

    public boolean performClick() {
        return super.performClick();
    }
}
