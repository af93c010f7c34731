/*
 * Looping StickerView that sets the inherited pinFirstFrame flag in every constructor. It wraps
 * frameIndex back to 0 after the last frame, on both ticks and manual steps. After
 * setStopAutomatically(true), detaching from the window also releases it.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;

public class ListsStickerViewForPager extends StickerView {

  private boolean stopAutomatically;

  public ListsStickerViewForPager(Context context) {
    super(context);
    pinFirstFrame = true;
  }

  public ListsStickerViewForPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    pinFirstFrame = true;
  }

  public ListsStickerViewForPager(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    pinFirstFrame = true;
  }

  @Override
  public void onFrameReady() {
    invalidate();

    if (frameIndex.incrementAndGet() >= frameCount) {
      frameIndex.set(0);
    }
  }

  @Override
  public void advanceFrame() {
    if (frameIndex.incrementAndGet() >= frameCount) {
      frameIndex.set(0);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (stopAutomatically) {
      release();
    }
  }

  public void setStopAutomatically(boolean stopAutomatically) {
    this.stopAutomatically = stopAutomatically;
  }
}
