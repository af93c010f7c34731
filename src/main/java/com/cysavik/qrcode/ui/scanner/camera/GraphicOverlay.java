package com.cysavik.qrcode.ui.scanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view holding a set of custom graphics overlaid on top of an associated camera preview.
 * Graphics are expressed in preview coordinates; the view scales them up to its own size and
 * mirrors them horizontally when facing is 1. Associated {@link Graphic} items convert to view
 * coordinates with {@link Graphic#translateX(float)} and {@link Graphic#translateY(float)}.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Guards graphics, the preview size and facing. onDraw holds it while iterating, so every
     * writer has to take it too.
     */
    public final Object lock = new Object();
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    private int facing = 0;
    private int previewWidth;
    private int previewHeight;

    /**
     * Any change made from outside this class has to be done while holding lock.
     */
    public Set<T> graphics = new HashSet<>();

    /**
     * A graphical object of the GraphicOverlay view. Subclasses use the translate methods to
     * convert from the detected item's coordinate system to the GraphicOverlay coordinate system,
     * and implement {@link Graphic#update()}, which the overlay calls on every draw.
     */
    public static abstract class Graphic {
        public GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view scale.
         */
        private float scaleX(float horizontal) {
            return overlay.widthScale * horizontal;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
         */
        public final float translateX(float x) {
            // With facing 1, x is mirrored. For example, view width 1080, widthScale 1.5 and x 100
            // give 1080 - 150 = 930.
            if (overlay.facing == 1) {
                return ((float) overlay.getWidth()) - scaleX(x);
            }
            return scaleX(x);
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
         */
        public final float translateY(float y) {
            return overlay.heightScale * y;
        }

        /**
         * Called for each graphic whenever the overlay is drawn.
         */
        public abstract void update();
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void removeGraphic(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Returns a copy so callers can iterate it without holding the lock.
     */
    public List<T> getGraphics() {
        synchronized (lock) {
            return new Vector<>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return widthScale;
    }

    public float getHeightScaleFactor() {
        return heightScale;
    }

    /**
     * Width and height must already be oriented for the screen. The scale factors are recomputed
     * on the next draw.
     */
    public final void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // A zero preview size keeps the previous scales, initially 1, and avoids dividing by
            // zero. For example, a canvas 1080 wide over a 720 preview gives widthScale 1.5.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScale = ((float) canvas.getWidth()) / ((float) previewWidth);
                heightScale = ((float) canvas.getHeight()) / ((float) previewHeight);
            }
            // Only update() is called here and nothing is drawn to the canvas. Graphics must not
            // change the set from update() while it is being iterated.
            for (Graphic graphic : graphics) {
                graphic.update();
            }
        }
    }
}
