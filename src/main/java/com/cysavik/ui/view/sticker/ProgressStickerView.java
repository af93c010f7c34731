/*
 * Animated indicator that plays one frame set while shown and another frame set when hidden, and
 * applies the requested visibility only after the second set finishes. setVisibility(VISIBLE) goes
 * through init, which shows the view at once and loops the show frames. Any other value is kept in
 * pendingVisibility and starts the hide frames. At the end of the hide frames, onFrameReady or
 * advanceFrame applies the pending visibility through the superclass and releases the animation.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.util.ids.ResourceIds;

public class ProgressStickerView extends StickerView {

  private OnAnimationFinishedListener animationListener;

  public interface OnAnimationFinishedListener {
  }

  private static final int[] showFrames = ResourceIds.cardIds;
  private static final int[] hideFrames = ResourceIds.badgeIds;

  private int pendingVisibility = -1;

  public ProgressStickerView(Context context) {
    super(context);
  }

  public ProgressStickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ProgressStickerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnAnimationFinishedListener(OnAnimationFinishedListener listener) {
    this.animationListener = listener;
  }

  private void init() {
    new StringBuilder("show ").append(hashCode());
    // Calls the superclass directly, because this class's setVisibility(VISIBLE) would call init
    // again.
    super.setVisibility(View.VISIBLE);
    pendingVisibility = -1;
    setMovie(showFrames);
    startAnimation();
  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    View parent = (View)getParent();
    // Restarts when this view and its parent are both visible. If the parent itself became hidden,
    // the animation is released and this view's own visibility is left alone.
    if (getVisibility() == VISIBLE && visibility == VISIBLE && parent != null && parent.getVisibility() == VISIBLE) {
      setVisibility(visibility);
    } else if (parent != null && parent == changedView && visibility != View.VISIBLE) {
      release();
    }
  }

  @Override
  public void setVisibility(int visibility) {
    if (visibility == View.VISIBLE) {
      init();
    } else {
      pendingVisibility = visibility;
      release();
      setMovie(hideFrames);
      startAnimation();
    }
  }

  @Override
  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public final void onFrameReady() {
    invalidate();

    if (frameIndex.incrementAndGet() >= frameCount) {
      // Comparing references with the static array identifies the hide animation. After
      // setVisibility(GONE), for example, the view becomes GONE at the last hide frame; the show
      // frames just loop.
      if (movie.resourceIds == hideFrames) {
        super.setVisibility(pendingVisibility);
        release();
      } else {
        frameIndex.set(0);
      }
    }
  }

  @Override
  public final void advanceFrame() {
    if (frameIndex.incrementAndGet() >= frameCount) {
      if (movie.resourceIds == hideFrames) {
        super.setVisibility(pendingVisibility);
        release();
      } else {
        frameIndex.set(0);
      }
    }
  }

  @Override
  public final boolean isStopped() {
    return stopped.get();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Restarts only when the view is stopped and both it and its parent are visible.
    if (stopped.get() && getVisibility() == VISIBLE && ((View)getParent()).getVisibility() == VISIBLE) {
      init();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // A running animation is released before the superclass handles the detach.
    if (!stopped.get()) {
      release();
    }

    super.onDetachedFromWindow();
  }
}
