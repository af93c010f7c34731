/*
 * StickerView for lists that runs its own frame ticker on the app's sticker scheduler and pauses
 * when the chat selection is cleared. init schedules a FrameTicker only while the view is stopped.
 * It runs on attach unless the view is paused, and on onSelectionChanged only when the view is
 * attached, stopped and visible. Detach and onSelectionCleared stop the ticker and set the stopped
 * flag that init checks before restarting. Frames loop back to 0 after the last one, and onDraw
 * stretches the current bitmap over the whole view.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cysavik.app.CysavikApp;
import com.cysavik.database1.StickerStruct;
import com.cysavik.ui.helper.ChatSelectionListener;

import java.util.concurrent.TimeUnit;

public class ListsStickerView extends StickerView implements ChatSelectionListener {
  boolean   attached;
  private boolean   visible;
  private boolean   paused;

  protected float   scaleX;
  protected float   scaleY;

  public ListsStickerView(Context context) {
    super(context);
  }

  public ListsStickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListsStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Bitmap bitmap;
    // When no current frame is held, or it has been recycled, the frame at the current index is
    // fetched instead.
    if (currentFrame == null || currentFrame.isRecycled()) {
        bitmap = getFrame(frameIndex.get());
    } else {
        bitmap = currentFrame;
    }

    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();

    // Each axis is scaled on its own, so the bitmap fills the view: a 200x100 bitmap in a 400x400
    // view gets scaleX 2 and scaleY 4.
    scaleX = ((float) getWidth()) / bitmapWidth;
    scaleY = ((float) getHeight()) / bitmapHeight;

    matrix.setScale(scaleX, scaleY);
    canvas.drawBitmap(bitmap, matrix, paint);
  }

  @Override
  public final void applyMovie(int[] res, StickerStruct sticker) {
    super.applyMovie(res, sticker);
  }

  @Override
  public void setMovie(int[] binary) {
    super.setMovie(binary);
  }

  private void init() {
    Object serverId = getSticker() != null ? (Object) getSticker().getServer_id() : "sticker null ";
    new StringBuilder("startPlay ").append(serverId).append(" hash ").append(hashCode());

    // Returns early while the ticker runs, so it is never scheduled twice.
    if (!stopped.get()) {
      return;
    }

    currentFrame = null;
    stopped.set(false);
    frameCache.clear();
    frameTask = new FrameTicker(this);

    movieId = null;
    // Starts at once and ticks every 33 ms, which is about 30 frames per second.
    frameFuture = CysavikApp.getInstance().getStickersScheduler().scheduleAtFixedRate(frameTask, 0, 33, TimeUnit.MILLISECONDS);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    Object serverId = getSticker() != null ? (Object) getSticker().getServer_id() : "sticker null ";
    new StringBuilder("onAttachedToWindow ").append(serverId);

    // attached ignores repeated attach callbacks. While paused, init is skipped here and left to
    // onSelectionChanged.
    if (attached) {
      return;
    }
    attached = true;

    if (!paused) {
      init();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    Object serverId = getSticker() != null ? (Object) getSticker().getServer_id() : "sticker null ";
    new StringBuilder("onDetachedFromWindow ").append(serverId);

    attached = false;
    currentFrame = null;

    // Stops ticking, recycles frames, sets stopped and clears decodeFailed, so the next attach can
    // run init from a fresh state.
    stop();
    recycleFrames();
    stopped.set(true);
    decodeFailed = false;
  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    // Only records visibility, which onSelectionChanged reads as one of its restart conditions.
    visible = visibility == VISIBLE;
  }

  @Override
  public final void onSelectionCleared() {
    new StringBuilder("onPause hash=").append(hashCode());
    paused = true;

    // Stops the ticker and marks the view stopped so onSelectionChanged can init again.
    stop();
    stopped.set(true);
  }

  @Override
  public final void onSelectionChanged() {
    new StringBuilder("onResume hash=").append(hashCode()).append(" isAttached = ")
            .append(attached).append(" mIsStopped = ").append(stopped)
            .append(" isVisible = ").append(visible).append(" mIsProblemResources = ").append(decodeFailed)
            .append(" index =").append(frameIndex.get()).append(" movie = ").append(movie != null);
    paused = false;

    if (attached && stopped.get() && visible) {
      init();
    }
  }

  public void setStubNameSticker(String stubNameSticker) {
    placeholderPath = stubNameSticker;
  }

  @Override
  public final void onFrameReady() {
    invalidate();

    if (frameIndex.incrementAndGet() >= frameCount) {
      frameIndex.set(0);
    }
  }

  @Override
  public final void advanceFrame() {
    if (frameIndex.incrementAndGet() >= frameCount) {
      frameIndex.set(0);
    }
  }

  public int getCurrentPos() {
    new StringBuilder("pIndex setMovie getCurrentPos hash ").append(hashCode());
    return frameIndex.get();
  }

  public int getSize() {
    new StringBuilder("pIndex setMovie getCurrentPos hash ").append(hashCode());
    return movie != null ? movie.getFrameCount() : 0;
  }

  public void setNeedStorePos(boolean needStorePos) {
    trackMemory = needStorePos;
  }

  public void setKey(int msgId) {
    cacheKey = msgId;
  }

  /**
   * The index is stored as given; onFrameReady wraps it to 0 once it reaches frameCount.
   */
  public void setStartPosition(int index) {
    frameIndex.set(index);
  }
}
