/*
 * Custom view that draws a rounded background or a source image, then lays a fill over it that
 * shows progress from 0 to 100. The fill either rises from the bottom as a rectangle or sweeps
 * clockwise from the top as a pie wedge. The first measurement with a nonzero height sizes the
 * geometry and builds an offscreen fill bitmap, a mask and scaled source images. onDraw then
 * clears the fill bitmap, paints the fill into it, clips it through the mask with DST_IN and
 * copies it onto the view. updateProgress is the one place progress changes: it recomputes the
 * fill rectangle and invalidates, and subclasses change the fill height through getProgressHeight.
 */
package com.cysavik.snapbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import com.cysavik.cnsn.R;

// класс-предок для форм с отображением прогресса (заливки)
// используется для в том числе для кнопки записи
public class FillingShapeView extends View {
    protected static final String TAG = "FillingShapeView";
    /**
     * Fill level in percent, kept within 0..100 by updateProgress.
     */
    protected int progress;
    protected boolean centerIconVisible;
    // пейнт для контура
    public Paint strokePaint;
    /**
     * Gate for stopProgress: only when true does it cancel progressRunnable and reset progress.
     */
    public boolean running;
    // иконка, расположенная в центре
    protected Drawable centerIcon;
    // объект в памяти для заливки
    private Bitmap fillBitmap;
    // объект в памяти для маски
    private Bitmap maskBitmap;
    /**
     * Set by setMask, so the first measurement rescales the decoded mask instead of building the
     * default rounded rectangle.
     */
    private boolean hasMask;
    /**
     * Image drawn in place of the rounded outline and background; when present, it is rescaled to
     * the content size during the first measurement.
     */
    private Bitmap srcBitmap;
    // картинка для отображения во время записи
    private Bitmap srcSelectedBitmap;
    private Canvas fillCanvas;
    private Paint fillPaint;
    private Paint bgPaint;
    /**
     * Its SRC_IN colour filter replaces the colour of every nontransparent pixel of srcBitmap with
     * the selector colour while the view is pressed.
     */
    private Paint pressedFilterPaint;
    // порядок отрисовки: fillBitmap -> maskBitmap -> canvas
    private Paint maskPaint;
    private int cornerRadius;
    /**
     * Content area inside the padding, in view coordinates, used for the outline and background.
     */
    private RectF viewRect;
    /**
     * Fill rectangle in fill-bitmap coordinates: it spans the full content width, and its top edge
     * moves up as progress grows.
     */
    private RectF fillRect;
    /**
     * Oval for the circular fill, 30 px larger than the content on every side so the pie wedge
     * reaches past the bitmap edges, where the mask clips it.
     */
    private RectF arcRect;
    private boolean circle;
    /**
     * Set on the first measurement with a nonzero height; later measurements do not rebuild
     * geometry or bitmaps.
     */
    private boolean measured;
    /**
     * Fraction of the progress height reached at 100 percent; 1 means the fill reaches the top.
     */
    private float fillingCoeff = 1;
    // таск, вызываемый для анимации прогресса
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Adds one percent every 33 ms and stops rescheduling at 100, so a run from 0 takes
            // about 3.3 s.
            if (progress < 100) {
                setProgress(progress + 1);
                postDelayed(this, 33);
            }
        }
    };

    public FillingShapeView(Context context) {
        super(context);
        // Each constructor builds the paints before any measurement or drawing can use them.
        initPaints();
    }

    public FillingShapeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();

    }

    public FillingShapeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FillingShapeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }


    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.brick_stroke)); // Цвет для обводки
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(ContextCompat.getColor(getContext(), R.color.brick_bg));
        bgPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.brick_fill));
        fillPaint.setStyle(Paint.Style.FILL);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the fill's pixels only where the mask has alpha, scaled by that alpha, so
        // the fill takes the mask's shape.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // 5 dp, for example 10 px at a density of 2.0; used for both the outline and the default
        // mask.
        cornerRadius = DisplayUtils.dpToPx(5, getContext());

        viewRect = new RectF();
        fillRect = new RectF();
        arcRect = new RectF();

        pressedFilterPaint = new Paint();
        pressedFilterPaint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.filling_shape_view_selector), PorterDuff.Mode.SRC_IN));

    }

    @Override
    public void setPressed(boolean b) {
        // Redraws so onDraw can switch to the pressed tint for srcBitmap.
        super.setPressed(b);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs once, on the first measurement with a nonzero height.
        if (getMeasuredHeight() != 0 && !measured) {
            measured = true;
            int w = getRealWidth();
            int h = getRealHeight();

            viewRect.set(getPaddingLeft(), getPaddingTop(),
                    getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom());

            arcRect.set(-30, -30, w + 30, h + 30);

            // Progress may have been set before the size was known, so the fill is laid out again.
            int progressHeight = getProgressHeight();
            // Example: progress height 100, coefficient 0.94 and progress 50 give a top edge of
            // 100 - 100 * 0.94 * 50 / 100 = 53.
            fillRect.set(0, progressHeight - progressHeight * fillingCoeff * progress / 100, w, progressHeight);

            // A decoded mask is rescaled to the content size; otherwise a rounded rectangle of the
            // content size, opaque inside, becomes the mask.
            if (hasMask) {
                maskBitmap = fitBitmap(maskBitmap, w, h);
            }

            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(maskBitmap);
                // The default paint colour is opaque black; only its alpha matters for DST_IN.
                Paint maskCPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


                RectF rectF = new RectF();
                rectF.set(0, 0, w,
                        h);
                maskCanvas.drawRoundRect(rectF, cornerRadius, cornerRadius, maskCPaint);
            }

            if (fillBitmap == null) {
                // The fill bitmap and its canvas stay for the life of the view and are reused on
                // every draw.
                fillBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                fillCanvas = new Canvas(fillBitmap);
            }

            if (srcBitmap != null) {
                srcBitmap = fitBitmap(srcBitmap, w, h);
            }

            if (srcSelectedBitmap != null) {
                srcSelectedBitmap = fitBitmap(srcSelectedBitmap, w, h);
            }

        }


    }

    /**
     * Content height: measured height minus vertical padding.
     */
    protected int getRealHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    protected int getRealWidth() {
        return getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // рисуем контур +  фон
        if (srcBitmap != null) {
            // While progress is above zero the selected image replaces the normal one; otherwise
            // the normal image is drawn, tinted when pressed.
            if (srcSelectedBitmap != null && progress > 0) {
                canvas.drawBitmap(srcSelectedBitmap, getPaddingLeft(), getPaddingTop(), null);
            } else {
                Paint paint = isPressed() ? pressedFilterPaint : null;
                canvas.drawBitmap(srcBitmap, getPaddingLeft(), getPaddingTop(), paint);
            }
        } else {
            canvas.drawRoundRect(viewRect, cornerRadius, cornerRadius, strokePaint);
            canvas.drawRoundRect(viewRect, cornerRadius, cornerRadius, bgPaint);
        }

        // fillBitmap and fillCanvas are only created in onMeasure, so drawing relies on that
        // having run; the bitmap is cleared on every frame because the fill is redrawn from
        // scratch.
        fillBitmap.eraseColor(Color.TRANSPARENT);
        if (!circle) {
            fillCanvas.drawRect(fillRect, fillPaint);
        } else {
            // The wedge starts at 270 degrees, straight up, and sweeps clockwise; with integer
            // math, progress 25 gives a sweep of 90 degrees and progress 33 gives 118.
            fillCanvas.drawArc(arcRect, 270, progress * 360 / 100, true, fillPaint);
        }

        fillCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

        // draw the filtered image onto the canvas
        if (progress > 0) {
            // Offset by the padding because the fill bitmap covers only the content area.
            canvas.drawBitmap(fillBitmap, getPaddingLeft(), getPaddingTop(), null);
        }


        if (centerIcon != null && centerIconVisible) {
            // The icon box is half the icon's intrinsic size, centred, then shifted down by 3
            // percent of the view height; a 96 px icon in a 200 px tall view gets a 48 px box
            // moved 6 px down.
            centerIcon.setBounds((int) (getWidth() / 2 - centerIcon.getIntrinsicWidth() * 0.25f),
                    (int) (getHeight() / 2 - (centerIcon.getIntrinsicHeight() * 0.25f) + getHeight() * 0.03f),
                    (int) (getWidth() / 2 + (centerIcon.getIntrinsicWidth() * 0.25f)),
                    (int) ((getHeight() / 2) + (centerIcon.getIntrinsicHeight() * 0.25f) + getHeight() * 0.03f));
            centerIcon.draw(canvas);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a running progress animation so it stops posting to the view.
        stopProgress();
    }

    public void setProgress(final int progress) {
        updateProgress(progress, false);
    }

    public final void updateProgress(final int progress, boolean inverse) {
        // Accepts 0 at any time, but otherwise only a larger value, and only within 0..100: from
        // 40, a request for 30 or 120 is ignored, while 0 resets the fill.
        if (progress == 0 || progress > this.progress) {
            if (progress >= 0 && progress <= 100) {
                int finalProgress = progress;
                if (!inverse && finalProgress == 0) {
                    finalProgress = 0;
                }

                this.progress = finalProgress;

                int realWidth = getRealWidth();
                int realHeight = getProgressHeight();
                // Uses getProgressHeight so subclasses can shorten the fill's range; fillRect is
                // relative to the fill bitmap, not the view.
                fillRect.set(0, realHeight - realHeight * fillingCoeff * finalProgress / 100, realWidth, realHeight);

                invalidate();


            }
        }
    }

    protected int getProgressHeight() {
        return getRealHeight();
    }

    public final void setFull() {
        updateProgress(100, false);
    }

    public final void setEmpty() {
        updateProgress(0, false);
    }

    public void setMask(@DrawableRes int res) {
        hasMask = true;
        // The decoded image keeps its size until the first measurement scales it; calls after that
        // measurement leave it unscaled.
        maskBitmap = BitmapFactory.decodeResource(getResources(), res);
    }

    public void setSrcBitmap(@DrawableRes int res) {
        srcBitmap = BitmapFactory.decodeResource(getResources(), res);
    }

    public void setSrcSelectedBitmap(@DrawableRes int res) {
        srcSelectedBitmap = BitmapFactory.decodeResource(getResources(), res);
    }


    /**
     * Scales by whichever of the two ratios is farther from 1 and centres the result in a new
     * bitmap of the target size, cropping any overflow. Example: 100x50 into 200x200 gives ratios
     * 2 and 4, picks 4 and draws 400x200 at left -100; 400x200 into 100x100 gives 0.25 and 0.5,
     * picks 0.25 and draws 100x50 at top 25.
     */
    private static Bitmap fitBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap recreatedBitmap = null;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        float xScale = ((float) newWidth) / srcWidth;
        float yScale = ((float) newHeight) / srcHeight;
        float maxScale = Math.abs(xScale - 1) >= Math.abs(yScale - 1) ? xScale : yScale;

        float scaledWidth = srcWidth * maxScale;
        float scaledHeight = srcHeight * maxScale;

        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Paint paint = new Paint();
        // Filtering smooths the scaled pixels.
        paint.setFilterBitmap(true);
        recreatedBitmap = Bitmap.createBitmap(newWidth, newHeight,
                bitmap.getConfig());
        Canvas canvas = new Canvas(recreatedBitmap);
        canvas.drawBitmap(bitmap, null, targetRect, paint);

        return recreatedBitmap;
    }

    /**
     * Takes effect at the next progress update or the first measurement, when fillRect is
     * recomputed.
     */
    public void setFillingCoeff(float fillingCoeff) {
        this.fillingCoeff = fillingCoeff;
    }

    /**
     * Switches onDraw between the rising rectangle and the clockwise wedge; no redraw is requested
     * here.
     */
    public void setCircle(boolean circle) {
        this.circle = circle;
    }

    @Override
    public void setBackgroundColor(@ColorInt int color){
        // Only the fallback background changes; when srcBitmap is set, the background is not
        // drawn.
        bgPaint.setColor(color);
        invalidate();
    }

    public void setFillPaintColor(@ColorInt int color){
        fillPaint.setColor(color);
        invalidate();
    }

    public final void stopProgress() {
        if (running) {
            running = false;
            // Cancels the progress animation and resets to empty; nothing happens unless running
            // is true.
            removeCallbacks(progressRunnable);
            updateProgress(0, false);
        }
    }

    public void setCenterIcon(@DrawableRes int resId) {
        centerIcon = ContextCompat.getDrawable(getContext(), resId);
        // Setting an icon also makes it visible.
        centerIconVisible = true;
        invalidate();
    }

}
