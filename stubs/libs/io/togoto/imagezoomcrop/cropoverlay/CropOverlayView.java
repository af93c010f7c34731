// Stand-in for ImageZoomCrop (io.togoto.imagezoomcrop): dims the screen outside a rectangular or round crop window.
package io.togoto.imagezoomcrop.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class CropOverlayView extends View {
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect cropRect = new Rect();
    private boolean isCircle;
    private int marginBottom;
    private int cropWidth, cropHeight;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
    }

    public void setIsCircle(boolean isCircle) {
        this.isCircle = isCircle;
        invalidate();
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    /**
     * Sets the crop window to width x height, centred in the view above the bottom margin.
     * A height of -1, or a round window, makes the window square.
     */
    public void setCropSize(Context context, int width, int height) {
        cropWidth = width;
        cropHeight = height;
        int viewWidth = getWidth() > 0 ? getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int viewHeight = getHeight() > 0 ? getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        viewHeight -= marginBottom;
        if (width <= 0) width = viewWidth;
        if (height < 0) height = width;
        // a round window is a circle, the square PhotoView saves: its side is the smaller of the two
        if (isCircle) width = height = Math.min(Math.min(width, height), viewHeight);
        int left = (viewWidth - width) / 2;
        int top = Math.max(0, (viewHeight - height) / 2);
        cropRect.set(left, top, left + width, top + height);
        invalidate();
    }

    public Rect getImageBounds() {
        return new Rect(cropRect);
    }

    /** Draws the dimmed surroundings and the window border onto the canvas. */
    public void drawOverlay(Canvas canvas) {
        if (cropRect.isEmpty()) return;
        canvas.save();
        Path hole = new Path();
        if (isCircle) {
            hole.addOval(new RectF(cropRect), Path.Direction.CW);
        } else {
            hole.addRect(new RectF(cropRect), Path.Direction.CW);
        }
        canvas.clipPath(hole, Region.Op.DIFFERENCE);
        canvas.drawRect(0, 0, canvas.getWidth() > 0 ? canvas.getWidth() : getWidth(),
                canvas.getHeight() > 0 ? canvas.getHeight() : getHeight(), dimPaint);
        canvas.restore();
        if (isCircle) {
            canvas.drawOval(new RectF(cropRect), borderPaint);
        } else {
            canvas.drawRect(cropRect, borderPaint);
        }
    }

    /** A window asked for before layout was placed in the display's size: it is placed again in the view's. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!cropRect.isEmpty()) setCropSize(getContext(), cropWidth, cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas);
    }
}
