/*
 * Sticker that can be rotated, pinch-scaled and resized inside a FrameLayout parent, and that
 * publishes its frames as CachedFrame events. Touches reach a ScaleGestureDetector only while
 * scaling is on; its listener multiplies scaleFactor and clamps it between the min and max
 * factors. onDraw rotates and scales the canvas, then resizes the layout so its width follows
 * baseWidth times scaleFactor. Each frame step emits the current bitmap with a percent progress to
 * the subject created by init, and reset emits a final event at 100.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.cysavik.util.AppUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;

public class ResizableSticker extends ListsStickerViewForPager implements DragStickerFragment.DraggableView {

  /**
   * Holds the view through a weak reference, so the detector does not keep it reachable; once the
   * view is gone, onScale returns false.
   */
  private static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private WeakReference<ResizableSticker> stickerRef;

    public ScaleListener(ResizableSticker resizableSticker) {
      stickerRef = new WeakReference<>(resizableSticker);
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
      ResizableSticker resizableSticker = stickerRef.get();
      if (resizableSticker != null) {
        resizableSticker.scaleFactor *= detector.getScaleFactor();
        // A scale of 1.2 times a gesture factor of 1.5 gives 1.8, which the default maximum clamps
        // to 1.5.
        resizableSticker.scaleFactor = Math.max(resizableSticker.minScaleFactor, Math.min(resizableSticker.scaleFactor, resizableSticker.maxScaleFactor));
        resizableSticker.invalidate();
        return true;
      } else {
        return false;
      }
    }
  }

  private int rotateAngle;
  private ScaleGestureDetector scaleDetector;
  private float minScaleFactor;
  private float maxScaleFactor;
  private float scaleFactor = 1f;
  private int baseWidth;
  private boolean scaling;
  /**
   * The same instance is passed on every onNext, so a subscriber that keeps it sees later
   * emissions overwrite its bitmap and progress.
   */
  private CachedFrame frameEvent;

  private PublishSubject<CachedFrame> frameSubject;

  /**
   * When it is non-null, onDraw adopts it once as the new baseWidth and then clears it.
   */
  private Integer pendingWidth;
  private Rect hitRect;
  private int screenWidth;

  long lastFrameTime;

  public ResizableSticker(Context context) {
    super(context);
    initScaling(context);
  }

  public ResizableSticker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initScaling(context);
  }

  public ResizableSticker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initScaling(context);
  }

  private void initScaling(Context context) {
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
    minScaleFactor = 0.5f;
    maxScaleFactor = 1.5f;
    frameEvent = new CachedFrame();
    hitRect = new Rect();
    screenWidth = getResources().getDisplayMetrics().widthPixels;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (movie == null)
      return;
    getHitRect(hitRect);

    // Stores the bitmap as currentFrame, so getCurrentFrame and reset emit the bitmap that was
    // drawn last.
    Bitmap bitmap = currentFrame = prepareBitmap();

    // Rotation pivots on the view's centre; the scale that follows is applied about the origin.
    canvas.rotate(rotateAngle, getWidth() / 2, getHeight() / 2);
    canvas.scale(scaleFactor, scaleFactor);

    canvas.drawBitmap(bitmap, matrix, paint);

    // The first drawn width becomes the unscaled base that later scale factors multiply.
    if (baseWidth == 0) {
      baseWidth = getWidth();
    }

    boolean isResized = pendingWidth != null;
    if (isResized) {
      baseWidth = pendingWidth;
      pendingWidth = null;
    }

    // baseWidth 300 and scaleFactor 1.2 give 360. The layout is resized only when the current
    // width differs, so a settled size triggers no new layout.
    int width = (int)(baseWidth * scaleFactor);

    if (getWidth() != width) {
      resizeTo(width, isResized);
    }
    if (isResized) {
      destRect = null;
    }
  }

  @Override
  public final void onFrameReady() {
    invalidate();
    // At the end of the frames, when autoPlay is set, playback is reset, which emits a 100 percent
    // event, and emitFrame still runs afterwards. Otherwise the last frame is emitted and the
    // index wraps to 0.
    if (frameIndex.incrementAndGet() >= frameCount) {
      if (autoPlay) {
        reset(false);
      } else {
        emitFrame();
        frameIndex.set(0);
        return;
      }
    }
    emitFrame();
  }

  @Override
  public final void advanceFrame() {
    if (frameIndex.incrementAndGet() >= frameCount) {
      if (autoPlay) {
        reset(false);
      } else {
        emitFrame();
        frameIndex.set(0);
        return;
      }
    }
    emitFrame();
  }

  @Override
  public final void release() {
    reset(false);
  }

  @Override
  public final void rotateBy(int degrees) {
    rotateAngle += degrees;
  }

  @Override
  public final void reset(boolean emitLastFrame) {
    new StringBuilder("stop ").append(stopped.get());

    // Returns early when the view is already stopped, so no final event is emitted in that case.
    if (stopped.get()) {
      return;
    }

    super.reset(emitLastFrame);

    // Emits the last drawn bitmap with progress 100.
    if (frameSubject != null) {
      frameEvent.bitmap = currentFrame;
      frameEvent.progress = 100;
      frameSubject.onNext(frameEvent);
    }
  }

  @Override
  public final void resizeTo(int newWidth, boolean keepCurrentPosition) {
    int parentWidth = ((View)getParent()).getWidth();
    int left = getLeft();
    int width = getWidth();

    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
    layoutParams.width = newWidth;
    layoutParams.height = layoutParams.width;

    int leftMargin;
    int topMargin;
    if (keepCurrentPosition) {
      leftMargin = layoutParams.leftMargin;
      topMargin = layoutParams.topMargin;
    } else {
      leftMargin = getLeft();
      topMargin = getTop();
    }
    layoutParams.leftMargin = leftMargin;
    layoutParams.topMargin = topMargin;
    setLayoutParams(layoutParams);
  }

  private int getRTLLeft() {
    return AppUtils.isRtlDirection() ? getRight() : getLeft();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While scaling is on, every touch goes to the detector and is consumed; otherwise the default
    // handling applies.
    if (scaling) {
      scaleDetector.onTouchEvent(event);
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }

  @Override
  public final void handleTouch(MotionEvent event) {
    if (scaling) {
      scaleDetector.onTouchEvent(event);
    }
  }

  @Override
  public void setScaling(boolean scaling) {
    this.scaling = scaling;
  }

  public void setMinScaleFactor(float minFactor) {
    minScaleFactor = minFactor;
  }

  public void setMaxScaleFactor(float maxFactor) {
    maxScaleFactor = maxFactor;
  }

  /**
   * Creates the subject on first call and returns it as a buffered Flowable. Until this runs,
   * emitFrame and reset publish nothing.
   */
  public final Flowable<CachedFrame> init() {
    if (frameSubject == null) {
      frameSubject = PublishSubject.create();
    }
    return frameSubject.toFlowable(BackpressureStrategy.BUFFER);
  }

  /**
   * Passing true sets autoPlay, which makes the end of the frames reset playback instead of
   * wrapping to 0.
   */
  public final void setStopAtEnd(boolean stop) {
    autoPlay = stop;
  }

  public Bitmap getCurrentFrame() {
    // Falls back to frame 0 before any frame has been drawn.
    return currentFrame != null ? currentFrame : getFrame(0);
  }

  private void emitFrame() {
    lastFrameTime = System.currentTimeMillis();
    if (frameSubject != null) {
      Bitmap bitmap = getCurrentFrame();
      if (bitmap == null)
        return;
      frameEvent.bitmap = bitmap;
      // Progress is an integer percent: index 15 of 30 frames gives 50.
      frameEvent.progress = (getCurrentIndex() * 100) / frameCount;
      frameSubject.onNext(frameEvent);
    }
  }

  @Override
  public void setNewWidth(Integer newWidth) {
    // Turns a target width into a scale factor relative to the current width, then clamps it.
    // Width 200, scale 1 and newWidth 300 give 1.5, which is within the default 0.5 to 1.5 range;
    // onDraw then resizes to baseWidth times that factor.
    float tmp = ((float)newWidth / getWidth()) * scaleFactor;
    scaleFactor = tmp > maxScaleFactor ? maxScaleFactor : tmp < minScaleFactor ? minScaleFactor : tmp;
    new StringBuilder("setNewWidth newWidth ").append(newWidth).append(" tmp ").append(tmp).append(" mScaleFactor ").append(scaleFactor);
  }

  public int getRotateAngle() {
    return rotateAngle;
  }

  public float getScaleFactor() {
    return scaleFactor;
  }

  @Override
  public final boolean isSticker() {
    return true;
  }

  @Override
  public ResizableSticker getStickerView() {
    return this;
  }

  @Override
  public View getView() {
    return this;
  }
}
