/*
 * Plays a frame sequence once and holds on its last frame. setFrames loads resource ids, and
 * onFrameReady moves frameIndex forward until the end posts a stop. Its stop parks frameIndex at
 * frameCount, which the base ticker treats as past the end.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;

import com.cysavik.util.ids.StickerFrames;

/**
 * View used on welcome screen
 */
public class WelcomeStickerView extends StickerView
{
    public WelcomeStickerView(Context context)
    {
        super(context);
    }

    public WelcomeStickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WelcomeStickerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Show last frame
     */
    public final void showLastFrame()
    {
        currentFrame = getFrame(frameCount - 1);
        invalidate();
    }

    public final void showFirstFrame()
    {
        currentFrame = getFrame(0);
        invalidate();
    }

    public final void setFrames(int[] res)
    {
        if (res == null) return;

        decodeFailed = false;

        stop();
        recycleFrames();

        // An existing movie object is kept and only given the new resource ids, and frameCount is
        // then read back from it.
        if (movie == null)
            movie = StickerFrames.create(res, null);
        else
            movie.resourceIds = res;

        frameCount = movie.getFrameCount();
        frameIndex.set(0); // reset index
        invalidate();
    }

    @Override
    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public final void onFrameReady()
    {
        invalidate();
        // With 12 frames, showing frame 11 raises the index to 12, which posts code 30 and stops
        // playback.
        if (frameIndex.incrementAndGet() >= frameCount)
            handler.sendEmptyMessage(30);
    }

    @Override
    public final void stop()
    {
        stopped.set(true);
        if (frameTask != null)
            frameTask = null;
        cancelFrameTask();
        // Unlike the base class, the index is parked at frameCount rather than 0, so the last
        // shown frame stays on screen.
        frameIndex.set(frameCount);
    }

    @Override
    public final void advanceFrame()
    {
        // Clamps to the last frame instead of wrapping around.
        if (frameIndex.incrementAndGet() >= frameCount)
            frameIndex.set(frameCount - 1);
    }
}
