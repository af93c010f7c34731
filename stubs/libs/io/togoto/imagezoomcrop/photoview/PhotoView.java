// Stand-in for ImageZoomCrop (io.togoto.imagezoomcrop): a zoomable photo view (served PhotoView 1.2.4) that crops to the overlay window.
package io.togoto.imagezoomcrop.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {
    private IGetImageBounds imageBoundsListener;
    private boolean squareCrop;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBoundsListener(IGetImageBounds listener) {
        this.imageBoundsListener = listener;
    }

    public void setSquareCrop(boolean squareCrop) {
        this.squareCrop = squareCrop;
    }

    /** The picture covers the crop window: the served attacher resets the zoom on a new picture and on layout. */
    private void coverWindow() {
        float fit = getMinimumScaleToFit(getDrawable());
        if (imageBoundsListener != null && getDrawable() != null && getScale() < fit && fit <= getMaximumScale()) setScale(fit);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        coverWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this::coverWindow);
    }

    /** The smallest scale at which the drawable still covers the whole crop window. */
    public float getMinimumScaleToFit(Drawable drawable) {
        if (drawable == null || imageBoundsListener == null) return 1f;
        Rect bounds = imageBoundsListener.getImageBounds();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        int vw = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int vh = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        if (bounds == null || dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) return 1f;
        // FIT_CENTER base scale that PhotoView applies before its own zoom
        float base = Math.min((float) vw / dw, (float) vh / dh);
        float fitted = Math.max((float) bounds.width() / (dw * base), (float) bounds.height() / (dh * base));
        return Math.max(1f, fitted);
    }

    /** The part of the shown image under the crop window, at screen size; null with no picture set. */
    public Bitmap getCroppedImage() {
        int vw = getWidth();
        int vh = getHeight();
        if (vw <= 0 || vh <= 0 || getDrawable() == null) return null;
        Bitmap shown = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
        draw(new Canvas(shown));
        Rect crop = imageBoundsListener != null ? imageBoundsListener.getImageBounds() : null;
        if (crop == null || crop.isEmpty()) return shown;
        RectF display = getDisplayRect();
        Rect area = new Rect(crop);
        if (display != null) {
            area.intersect(Math.round(display.left), Math.round(display.top), Math.round(display.right), Math.round(display.bottom));
        }
        if (!area.intersect(0, 0, vw, vh) || area.isEmpty()) return shown;
        if (squareCrop) {
            int side = Math.min(area.width(), area.height());
            area.set(area.centerX() - side / 2, area.centerY() - side / 2, area.centerX() - side / 2 + side, area.centerY() - side / 2 + side);
        }
        Bitmap cropped = Bitmap.createBitmap(shown, area.left, area.top, area.width(), area.height());
        if (cropped != shown) shown.recycle();
        return cropped;
    }
}
