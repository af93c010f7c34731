/*
 * Draws the scanner overlay: a dim fill over the whole view with a clear square window cut out of
 * it, corner brackets and a thin border around the window, and, while scanning is on, a gradient
 * line that sweeps up and down inside it. onMeasure derives the window from the measured width and
 * caches its edges and the line's shader. onDraw reads those cached values on every frame and
 * invalidates itself to keep the line moving. setScanning restarts the line at the top and turns
 * the animation on or off, and callers read the window through rect.
 */
package com.cysavik.qrcode.ui.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import com.cysavik.cnsn.R
import com.cysavik.util.AppUtils

class QROverlayView @JvmOverloads constructor(context: Context, attrs:AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
  /**
   * Window in view pixels, set in onMeasure; before the first measure it is the all-zero RectF
   * created in init.
   */
  lateinit var rect: RectF
    private set
  private var sideMargin: Float = 0.toFloat()
  private var rectLeft: Float = 0.toFloat()
  private var rectRight: Float = 0.toFloat()
  private var rectTop: Float = 0.toFloat()
  private var rectBottom: Float = 0.toFloat()
  private var scanLineY: Float = 0.toFloat()
  private var scanReversed: Boolean = false
  private val cornerLength = 10F
  private lateinit var cornerPoints: FloatArray
  private lateinit var scanPaint: Paint
  private lateinit var cornerPaint: Paint
  private lateinit var linePaint: Paint
  private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var scanning = true
  private var scanSpeed = 0

  init {
    // The scan line moves 2dp per drawn frame, so its speed follows the frame rate.
    scanSpeed = AppUtils.dpToPx(2, context)

    // Drawing into a layer makes the CLEAR paint erase only this view's own dim fill, so the
    // window shows what lies beneath instead of black.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
      setLayerType(View.LAYER_TYPE_HARDWARE, null)
    } else {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
    rect = RectF()
    dimPaint.color = ContextCompat.getColor(context, R.color.half_black)
    dimPaint.style = Paint.Style.FILL
    clearPaint.style = Paint.Style.FILL
    // CLEAR sets every covered pixel fully transparent whatever the paint colour.
    clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    whitePaint.color = -0x1
    whitePaint.style = Paint.Style.FILL
    cornerPoints = FloatArray(32)

    cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    cornerPaint.color = ContextCompat.getColor(context, R.color.toolbar_color)
    cornerPaint.strokeWidth = 2f
    linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    linePaint.color = ContextCompat.getColor(context, R.color.toolbar_color)
    scanPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    scanPaint.strokeWidth = AppUtils.dpToPx(8, context).toFloat()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // Example: width 600 gives sideMargin 100, a 400px square and rect (100, 150, 500, 550), so
    // the window's height follows the width.
    sideMargin = (measuredWidth / 6).toFloat()
    val squareSize = getMeasuredWidth() - 2 * sideMargin
    rect.set(sideMargin, sideMargin * 1.5F, getMeasuredWidth() - sideMargin, squareSize + sideMargin * 1.5f)
    rectLeft = rect.left
    rectRight = rect.right
    rectTop = rect.top
    rectBottom = rect.bottom
    // The gradient runs transparent, tint, transparent across the window's width, so the line
    // fades out at both sides.
    scanPaint.shader = LinearGradient(rectLeft, rectTop, rectRight, rectTop,
            intArrayOf(0, ContextCompat.getColor(context, R.color.toolbar_color_trans), 0),
            null, Shader.TileMode.MIRROR)
    // The line starts one stroke width below the top edge, the same start that setScanning uses.
    scanLineY = rectTop + scanPaint.strokeWidth
  }

  fun setScanning(scan: Boolean) {
    // Resetting here means each change of the scanning state restarts the line from the top.
    scanLineY = rectTop + scanPaint.strokeWidth
    scanning = scan
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The dim fill must come before the clear rect, which then erases it inside the window.
    canvas.drawPaint(dimPaint)
    canvas.drawRect(rect, clearPaint)
    // linePaint is shared, so its stroke width is 10px for the brackets here and is set back to
    // 1px for the border below.
    linePaint.strokeWidth = cornerLength
    // Corner brackets: two segments (x0, y0, x1, y1) per corner
    cornerPoints[0] = rectLeft + 5f
    cornerPoints[1] = rectTop
    cornerPoints[2] = rectLeft + 5f
    cornerPoints[3] = rectTop + 30f
    cornerPoints[4] = rectLeft + 10
    cornerPoints[5] = rectTop + 5f
    cornerPoints[6] = rectLeft + 30
    cornerPoints[7] = rectTop + 5f


    cornerPoints[8] = rectRight - 5f
    cornerPoints[9] = rectTop
    cornerPoints[10] = rectRight - 5f
    cornerPoints[11] = rectTop + 30f
    cornerPoints[12] = rectRight - 10
    cornerPoints[13] = rectTop + 5f
    cornerPoints[14] = rectRight - 30
    cornerPoints[15] = rectTop + 5f



    cornerPoints[16] = rectLeft + 5f
    cornerPoints[17] = rectBottom
    cornerPoints[18] = rectLeft + 5f
    cornerPoints[19] = rectBottom - 30f
    cornerPoints[20] = rectLeft + 10
    cornerPoints[21] = rectBottom - 5f
    cornerPoints[22] = rectLeft + 30
    cornerPoints[23] = rectBottom - 5f



    cornerPoints[24] = rectRight - 5f
    cornerPoints[25] = rectBottom
    cornerPoints[26] = rectRight - 5f
    cornerPoints[27] = rectBottom - 30f
    cornerPoints[28] = rectRight - 10
    cornerPoints[29] = rectBottom - 5f
    cornerPoints[30] = rectRight - 30
    cornerPoints[31] = rectBottom - 5f
    canvas.drawLines(cornerPoints, linePaint)
    linePaint.strokeWidth = 1f
    canvas.drawLine(rectLeft, rectTop, rectRight, rectTop, linePaint)
    canvas.drawLine(rectRight, rectTop, rectRight, rectBottom, linePaint)
    canvas.drawLine(rectLeft, rectBottom, rectRight, rectBottom, linePaint)
    canvas.drawLine(rectLeft, rectTop, rectLeft, rectBottom, linePaint)
    if (scanning) {
      canvas.drawLine(rectLeft, scanLineY, rectRight, scanLineY, scanPaint)
      // The scan line moves down to the bottom of the rect, then back up to its top
      if (scanLineY < rectBottom - scanPaint.strokeWidth && !scanReversed) {
        scanReversed = false
        scanLineY += scanSpeed.toFloat()
      } else {
        scanLineY -= scanSpeed.toFloat()
        // With top 150, bottom 550 and a 16px stroke, the line descends until it reaches 534, then
        // climbs while it stays at or above 166, and turns down again once it passes above that.
        scanReversed = scanLineY >= rectTop + scanPaint.strokeWidth
      }
      // Requesting another draw from inside onDraw keeps the animation running every frame; with
      // scanning false no further frame is requested.
      invalidate()
    }
  }

  /**
   * Width minus half the side margin; with width 600 and margin 100 this is 550, which is 50px
   * right of the window's right edge.
   */
  val endOfSquare: Int
    get() = (measuredWidth.toFloat() - 0.5f * sideMargin).toInt()
}
