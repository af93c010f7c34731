/*
 * Holds the latest barcode for one tracked item and turns its bounding box from preview
 * coordinates into overlay view coordinates each time the overlay draws. The overlay calls update
 * for every graphic while holding its lock. update reads mBarcode, which is volatile so a write
 * from another thread is seen, maps each edge through translateX and translateY, and stores the
 * result in mRect for getBoxRect. Each new instance takes the next of three colors in turn.
 */
package com.cysavik.qrcode.ui.scanner;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.cysavik.qrcode.ui.scanner.camera.GraphicOverlay;

/**
 * Graphic that keeps a barcode's bounding box, mapped into the coordinates of an associated
 * graphic overlay view.
 */
public final class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int COLOR_CHOICES[] = {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
    };
    private static int mCurrentColorIndex = 0;
    int facing;
    private Paint mRectPaint;
    private Paint mTextPaint;

    volatile Barcode mBarcode;
    private RectF mRect;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The shared static index advances before it is read, so the first graphic gets CYAN, the
        // second GREEN, the third BLUE and the fourth CYAN again.
        mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = COLOR_CHOICES[mCurrentColorIndex];

        mRectPaint = new Paint();
        mRectPaint.setColor(selectedColor);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint = new Paint();
        mTextPaint.setColor(selectedColor);
        mTextPaint.setTextSize(36.0f);

        mRect = new RectF();
    }

    public final Barcode getBarcode() {
        return mBarcode;
    }

    @Override
    public final void update() {
        // Reads the volatile field once into a local, so a change made between the null check and
        // the use cannot reach the bounding-box code.
        Barcode barcode = mBarcode;
        if(barcode == null){
            return;
        }
        mRect.set(barcode.getBoundingBox());
        // When the overlay's facing is 1, translateX mirrors the edges, so left and right swap
        // sides. With a view width of 1000, a scale of 1, left 100 and right 300, this gives left
        // 900 and right 700.
        mRect.left = translateX(mRect.left);
        mRect.top = translateY(mRect.top);
        mRect.right = translateX(mRect.right);
        mRect.bottom = translateY(mRect.bottom);
        new StringBuilder()
                .append("left ")
                .append(mRect.left)
                .append(" top ")
                .append(mRect.top)
                .append(" right ")
                .append(mRect.right)
                .append(" bottom ")
                .append(mRect.bottom);
    }

    /**
     * Returns the same RectF instance on every call, and the next update overwrites it.
     */
    public final RectF getBoxRect() {
        return mRect;
    }
}
