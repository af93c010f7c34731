/*
 * Draws four full-length guide lines at the left, right, top and bottom values in its
 * package-level fields, plus a bracket inside each corner of that rectangle. DragFrameLayout
 * writes these fields as a view is dragged and then calls invalidate. All four start at 0.
 */
package com.cysavik.ui.overlay.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class OverlayGridView extends View {
  /**
   * Eight segments of four values (x0, y0, x1, y1), two per corner bracket; the array is filled
   * again on each draw.
   */
  private float[] cornerPoints;
  private Paint gridPaint;
  private Paint cornerPaint;
  /**
   * Coordinates in this view's own pixels.
   */
  int top, left, right, bottom;

  public OverlayGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public OverlayGridView(Context context) {
    super(context);
    initPaints();
  }

  public OverlayGridView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP) public OverlayGridView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initPaints();
  }

  private void initPaints() {
    cornerPoints = new float[32];
    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setColor(Color.argb(255, 255, 255, 255));
    gridPaint.setStrokeWidth(2);

    cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    cornerPaint.setColor(Color.argb(255, 255, 255, 255));
    // The corner brackets use a stroke of 10, much thicker than the stroke of 2 on the guide
    // lines.
    cornerPaint.setStrokeWidth(10);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawLine(left, 0, left, getHeight(), gridPaint);
    canvas.drawLine(right, 0, right, getHeight(), gridPaint);
    canvas.drawLine(0, top, getWidth(), top, gridPaint);
    canvas.drawLine(0, bottom, getWidth(), bottom, gridPaint);

    // Top-left bracket: with left 100 and top 50, a vertical stroke runs from (105, 50) to (105,
    // 80) and a horizontal one from (110, 55) to (130, 55).
    cornerPoints[0] = left + 5;
    cornerPoints[1] = top;
    cornerPoints[2] = left + 5;
    cornerPoints[3] = top + 30;
    cornerPoints[4] = left + 10;
    cornerPoints[5] = top + 5;
    cornerPoints[6] = left + 30;
    cornerPoints[7] = top + 5;

    // The right brackets subtract the same insets from right, mirroring the left ones.
    cornerPoints[8] = right - 5;
    cornerPoints[9] = top;
    cornerPoints[10] = right - 5;
    cornerPoints[11] = top + 30;
    cornerPoints[12] = right - 10;
    cornerPoints[13] = top + 5;
    cornerPoints[14] = right - 30;
    cornerPoints[15] = top + 5;

    // The bottom brackets subtract from bottom, so they reach upward into the rectangle.
    cornerPoints[16] = left + 5;
    cornerPoints[17] = bottom;
    cornerPoints[18] = left + 5;
    cornerPoints[19] = bottom - 30;
    cornerPoints[20] = left + 10;
    cornerPoints[21] = bottom - 5;
    cornerPoints[22] = left + 30;
    cornerPoints[23] = bottom - 5;

    cornerPoints[24] = right - 5;
    cornerPoints[25] = bottom;
    cornerPoints[26] = right - 5;
    cornerPoints[27] = bottom - 30;
    cornerPoints[28] = right - 10;
    cornerPoints[29] = bottom - 5;
    cornerPoints[30] = right - 30;
    cornerPoints[31] = bottom - 5;
    // drawLines reads the array four values at a time, so the eight segments are drawn separately.
    canvas.drawLines(cornerPoints, cornerPaint);
  }
}
