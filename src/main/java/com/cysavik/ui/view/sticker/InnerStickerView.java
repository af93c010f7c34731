/*
 * Animated StickerView that can notify a listener after each full pass through its frames and can
 * hold on the last frame instead of looping. onFrameReady and advanceFrame both step the inherited
 * frameIndex against frameCount. stop cancels the frame task and rewinds the index unless
 * stayOnLastFrame is set.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;

public class InnerStickerView extends StickerView {

  private OnCycleFinishedListener cycleListener;
  private boolean useGeneralCache;
  private boolean stayOnLastFrame;

  public interface OnCycleFinishedListener {
    void onCycleFinished();
  }

  public InnerStickerView(Context context) {
    super(context);
  }

  public InnerStickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InnerStickerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setFinishedCycleMovieListener(OnCycleFinishedListener listener) {
    this.cycleListener = listener;
  }

  public void setIsUseGeneralCache(boolean useGeneralCache) {
    this.useGeneralCache = useGeneralCache;
  }

  public void setIsStayOnLastFrame(boolean stayOnLastFrame) {
    this.stayOnLastFrame = stayOnLastFrame;
  }

  @Override
  public final void onFrameReady() {
    invalidate();
    // With frameCount 10, the tenth increment reaches 10. The listener then fires, and the index
    // returns to 0, or stays at 9 when stayOnLastFrame is set.
    if (frameIndex.incrementAndGet() >= frameCount) {
      if (cycleListener != null) {
        cycleListener.onCycleFinished();
      }
      if (!stayOnLastFrame) {
        frameIndex.set(0);
      } else {
        frameIndex.set(frameCount - 1);
      }
    }
  }

  @Override
  public final void stop() {
    stopped.set(true);
    if (frameTask != null) {
      frameTask = null;
    }
    cancelFrameTask();
    if (!stayOnLastFrame) {
      frameIndex.set(0);
    }
  }

  @Override
  public final void advanceFrame() {
    // Manual stepping never loops and fires no listener: past the end, the index is pinned at
    // frameCount - 1.
    if (frameIndex.incrementAndGet() >= frameCount) {
      frameIndex.set(frameCount - 1);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Marks the view stopped after the superclass has handled the detach.
    stopped.set(true);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }
}
