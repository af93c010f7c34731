/*
 * Draws an animated sticker, scaled to fit the view, whose frames come from a StickerFrames source
 * built from resource ids or a StickerStruct. startAnimation schedules a FrameTicker every 33 ms
 * on a shared scheduler. On each tick, while holding the view's monitor, the ticker fetches the
 * frame at frameIndex through getFrame when its id has changed, then posts a message code to
 * StickerHandler. The handler turns that code into a StickerPlayer call on its own thread, and
 * subclasses move frameIndex forward in onFrameReady and advanceFrame. Decoded frames are cached
 * per view up to a memory budget, and frame 0 can go to a shared cache. stop, reset and applyMovie
 * cancel the schedule and free the per-view frames.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cysavik.app.CysavikApp;
import com.cysavik.database1.StickerStruct;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.view.chat.bubble.PositionedStickerViewHolder;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.ids.StickerFrames;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class StickerView extends View implements StickerPlayer {
    protected static final int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Per-view budget in bytes for frames kept in frameCache: one twenty-second of the heap limit,
     * so a 256 MiB limit gives about 12.2 MB per view.
     */
    protected static final int cacheSize = StickerView.maxMemory / 22;
    /**
     * Flag indicating that decoding of this file has failed.
     */
    protected boolean decodeFailed;
    /**
     * Built together with the view, so posted messages are handled on the looper of the thread
     * that constructed it.
     */
    protected final StickerView.StickerHandler handler = new StickerView.StickerHandler(this);
    /**
     * Passed to StickerFrames.decodeFrame for every frame decoded, and set through
     * setInSampleSize.
     */
    protected int sampleSize = 1;
    /**
     * When true, frame 0 goes to the shared StickerFrameCache even on small screens.
     */
    protected boolean pinFirstFrame;
    /**
     * When set, getFrame records each requested index in
     * PositionedStickerViewHolder.responsePositions under cacheKey.
     */
    protected boolean trackMemory;
    protected int cacheKey;
    /**
     * Source name latched by the first tick after startAnimation; a later tick that finds a
     * different source cancels the schedule.
     */
    protected String movieId;
    protected StickerFrames movie;
    protected AtomicBoolean stopped;
    protected boolean active;
    protected Bitmap currentFrame;
    protected FrameTicker frameTask;
    protected ScheduledFuture frameFuture;
    /**
     * Maps frame id to decoded bitmap for every frame except a shared frame 0; the total size of
     * its bitmaps is tracked in cacheBytes.
     */
    protected ConcurrentHashMap<Integer, Bitmap> frameCache;
    /**
     * Id of the frame the ticker fetched last; a tick that finds the same id skips decoding and
     * only asks for advanceFrame.
     */
    protected int lastFrameId;
    protected int frameCount;
    protected AtomicInteger frameIndex;
    protected String placeholderPath;
    protected boolean autoPlay = false;
    protected Matrix matrix;
    protected Paint paint;
    protected RectF sourceRect;
    protected RectF destRect;
    protected int cacheBytes;
    protected Sticker sticker;

    public StickerView(Context context)
    {
        super(context);
        init();
    }

    public StickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        matrix = new Matrix();
        frameCache = new ConcurrentHashMap<>(100);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        frameIndex = new AtomicInteger();
        stopped = new AtomicBoolean(false);
        if (Build.MODEL.contains("5036D") || Build.MODEL.contains("Y511"))
        {
            // force a software layer on these device models
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // With no movie set nothing is drawn, not even a placeholder.
        if (movie == null)
            return;

        Bitmap bitmap = prepareBitmap();
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Picks the bitmap to draw: the current frame if it is still usable, else frame 0, else the
     * download bitmap. It also builds the source-to-view matrix on first use.
     */
    protected final Bitmap prepareBitmap()
    {
        Bitmap bitmap = currentFrame;
        if (bitmap == null || bitmap.isRecycled())
        {
            bitmap = getFrame(0);
            if (bitmap == null)
                bitmap = StickerCache.InstanceHolder.getInstance().getDownloadBitmap();
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Both rectangles are built once and kept while non-null, so the matrix reflects the first
        // bitmap size, view size and active flag seen here; a later change does not rebuild it by
        // itself.
        if (sourceRect == null)
        {
            sourceRect = new RectF(0, 0, w, h);
        }

        if (destRect == null)
        {
            float hPad = 0;
            float vPad = 0;

            // An active view overdraws by 9% on each side: a 200x100 view maps into
            // (-18,-9)-(218,109), which enlarges the sticker past its bounds.
            if (active)
            {
                hPad = getWidth() * 0.09f;
                vPad = getHeight() * 0.09f;
            }

            destRect = new RectF(-hPad, -vPad, getWidth() + hPad, getHeight() + vPad);
            // CENTER keeps the bitmap's aspect ratio and centres it within destRect.
            matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.CENTER);
        }
        return bitmap;
    }

    /**
     * provide starting point for animation
     */
    public final void startAnimation()
    {
        // stopped starts false, so this does nothing until stop or reset has run at least once.
        if (!stopped.get()) return;

        currentFrame = null;
        stopped.set(false);
        frameIndex.set(0);
        // Clearing movieId lets the first tick latch the current source.
        movieId = null;

        // stop drops frameTask, so each start after a stop builds a new ticker.
        if (frameTask == null)
            frameTask = new FrameTicker(this);

        // A fixed 33 ms period gives about 30 ticks per second, and the first tick runs at once.
        frameFuture = CysavikApp.getInstance().getStickersScheduler()
                .scheduleAtFixedRate(frameTask, 0L, 33L, TimeUnit.MILLISECONDS);
    }

    public void release()
    {
        // Same as reset, with the cached frames freed.
        reset(false);
    }

    /**
     * With doNotClear true the decoded frames stay cached for the next play. Either way the view
     * ends stopped, and decoding may be tried again.
     */
    public void reset(boolean doNotClear)
    {
        currentFrame = null;
        stop();
        if (!doNotClear)
            recycleFrames();
        stopped.set(true);
        decodeFailed = false;
    }

    /**
     * Installs a new frame source unless it equals the current one by resource ids or by struct.
     * Passing both as null detaches the movie, after which onDraw draws nothing.
     */
    protected void applyMovie(int[] resourceIds, StickerStruct struct)
    {
        if (resourceIds == null && struct == null)
        {
            frameIndex.set(0);
            movie = null;
            return;
        }

        decodeFailed = false;

        if (movie != null)
        {
            // A match returns early, which keeps the running animation and its cached frames.
            if (resourceIds != null && movie.resourceIds != null && Arrays.equals(resourceIds, movie.resourceIds) ||
                    struct != null && movie.struct != null && struct.equals(movie.struct))
                return;
        }

        // Holding the view's monitor keeps a FrameTicker tick from running while frames are
        // stopped and recycled.
        synchronized (this)
        {
            stop();
            recycleFrames();
        }
        movie = StickerFrames.create(resourceIds, struct);
        frameCount = movie.getFrameCount();
        frameIndex.set(0); // reset index
        // Attached list views are told when a struct-based movie has been set.
        if (this instanceof ListsStickerView && struct != null)
        {
            ListsStickerView view = (ListsStickerView) this;
            if (view.attached)
                view.onSelectionChanged();
        }

        invalidate();
    }

    /**
     * Set {@link com.cysavik.database2.Sticker} to view
     * @return should play animation on view with this sticker?
     */
    public final synchronized boolean setSticker(Sticker sticker)
    {
        // A raw movie wins over a struct, and a struct is used only when isIntegrityWeak is true.
        // When false is returned the previous movie stays in place, even though the sticker field
        // already points at the new sticker.
        this.sticker = sticker;
        int[] movie = sticker.getRawMovie();
        if (movie != null)
            setMovie(movie);
        else
        {
            StickerStruct struct = sticker.getStruct();
            if (struct != null && struct.isIntegrityWeak())
            {
                applyMovie(null, struct);
                return true;
            }

            return false;
        }
        return true;
    }

    public Sticker getSticker()
    {
        return sticker;
    }

    public void setMovie(int[] stickerId)
    {
        applyMovie(stickerId, null);
    }

    /**
     * Returns the bitmap for a frame, either from cache or freshly decoded. When no usable frame
     * exists it returns a placeholder, and that path also stops the animation.
     */
    protected final Bitmap getFrame(final int index)
    {
        if (trackMemory)
            PositionedStickerViewHolder.responsePositions.put(cacheKey, index);

        // An index equal to the frame count passes this check and is clamped to the last frame:
        // with 10 frames, index 10 gives frame 9, while index 11 gives the placeholder.
        if (decodeFailed || movie == null || movie.isEmpty() || movie.getFrameCount() < index)
        {
            stop();
            // List views fall back to the download bitmap, and other views to the sticker at
            // placeholderPath.
            if (this instanceof ListsStickerView)
                return StickerCache.InstanceHolder.getInstance().getDownloadBitmap();
            else
                return StickerCache.InstanceHolder.getInstance().getSticker(placeholderPath);
        }

        Bitmap result = null;

        final int frame = index >= movie.getFrameCount() ? movie.getFrameCount() - 1 : index;
        // Frame 0 lives in the shared StickerFrameCache, keyed by the hash of the source name, so
        // views showing the same source share it. Every other frame uses this view's frameCache,
        // keyed by frame id.
        if (frame == 0 && (pinFirstFrame || !StickerFrameCache.getInstance().smallScreen))
            result = StickerFrameCache.getInstance().bitmapCache.get(movie.getSourceName().hashCode());
        else
            result = frameCache.get(movie.getFrameId(frame));

        if (result == null)
        {
            try
            {
                result = movie.decodeFrame(frame, sampleSize);
            }
            catch (Exception e)
            {
                // The exception is reported and then treated like a null decode below.
                CysavikApp.reportNonFatal(e);
            }

            if (result == null)
            {
                // Once decodeFailed is set, each later call returns the placeholder without
                // decoding until reset or applyMovie clears it.
                decodeFailed = true;
                stop();

                if (this instanceof ListsStickerView)
                    return StickerCache.InstanceHolder.getInstance().getDownloadBitmap();
                else
                    return StickerCache.InstanceHolder.getInstance().getSticker(placeholderPath);
            }

            if (frame == 0 && (pinFirstFrame || !StickerFrameCache.getInstance().smallScreen))
            {
                StickerFrameCache.getInstance().bitmapCache.put(movie.getSourceName().hashCode(), result);
            }
            else if (cacheBytes + result.getByteCount() <= cacheSize)
            {
                if (frame < movie.getFrameCount())
                {
                    frameCache.put(movie.getFrameId(frame), result);
                    cacheBytes += result.getByteCount();
                }
            }
        }

        return result;
    }

    @Override
    public void stop()
    {
        stopped.set(true);
        // Dropping the ticker makes startAnimation build a new one, and cancelFrameTask then
        // interrupts a tick that is in progress.
        if (frameTask != null)
            frameTask = null;
        cancelFrameTask();
        frameIndex.set(0);
    }

    public final void cancelFrameTask()
    {
        if (frameFuture != null && !frameFuture.isCancelled())
            frameFuture.cancel(true);
    }

    @Override
    public final void clearCache()
    {
        // Empties the map without recycling its bitmaps.
        frameCache.clear();
    }

    /**
     * Frees the per-view frame cache and zeroes cacheBytes; frame 0 in the shared
     * StickerFrameCache is not touched.
     */
    public final void recycleFrames()
    {
        if (frameCache != null)
        {
            // Pager list views keep a map with at most one entry, and clear a larger one without
            // recycling its bitmaps. All other views recycle each cached bitmap before the map is
            // cleared.
            if (this instanceof ListsStickerViewForPager)
            {
                if (frameCache.size() <= 1)
                    return;
            }
            else // pager views keep their bitmaps, only the map is cleared
                for (Bitmap bitmap : frameCache.values())
                    if (bitmap != null)
                        bitmap.recycle();

            frameCache.clear();
            cacheBytes = 0;
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isStopped()
    {
        return stopped.get();
    }

    public void setInSampleSize(int sampleSize)
    {
        this.sampleSize = sampleSize;
    }

    protected int getCurrentIndex()
    {
        return frameIndex.get();
    }

    /**
     * Turns the ticker's message codes into StickerPlayer calls: 10 calls onFrameReady, 20
     * advanceFrame, 25 clearCache and 30 stop, and any other code throws.
     */
    protected static final class StickerHandler extends Handler
    {
        /**
         * Held weakly, so messages that arrive for a collected view are dropped.
         */
        private WeakReference<StickerPlayer> callbackRef;

        public StickerHandler(StickerPlayer callback)
        {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            int what = msg.what;
            StickerPlayer callback = callbackRef.get();
            if (callback == null) return;

            switch (what)
            {
                case 25:
                    callback.clearCache();
                    break;
                case 20:
                    callback.advanceFrame();
                    break;
                case 10:
                    callback.onFrameReady();
                    break;
                case 30:
                    callback.stop();
                    break;
                default:
                    throw new CustomRuntimeException("Unknown msg " + msg.what);
            }
        }
    }

    public static final class CachedFrame
    {
        public Bitmap bitmap;
        int progress;
    }

    /**
     * Runs on the stickers scheduler thread once per period and never moves frameIndex itself;
     * that is left to onFrameReady and advanceFrame on the handler side.
     */
    protected static final class FrameTicker implements Runnable
    {
        private WeakReference<StickerView> viewRef;

        public FrameTicker(StickerView view)
        {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final void run()
        {
            StickerView view = viewRef.get();
            if (view == null) return;

            // Synchronizing on the view shares the monitor with setSticker and with the
            // stop-and-recycle step of applyMovie.
            synchronized (view)
            {
            try
            {
                if (view.stopped.get())
                {
                    // A stopped view asks the handler to run stop, which also cancels this
                    // schedule.
                    view.handler.sendEmptyMessage(30);
                    return;
                }

                if (view.movieId != null && view.movie != null)
                {
                    // The movie has changed since this run started, so this schedule ends, and a
                    // new startAnimation is needed for the new source.
                    if (!view.movieId.equals(view.movie.getSourceName()))
                    {
                        view.cancelFrameTask();
                        return;
                    }
                }
                else if (view.movie == null)
                {
                    view.cancelFrameTask();
                    return;
                }
                else
                    view.movieId = view.movie.getSourceName();

                if (view.movie == null)
                {
                    view.handler.sendEmptyMessage(25);
                    view.cancelFrameTask();
                    view.frameTask = null;
                    return;
                }

                int frameIndex = view.frameIndex.get();
                // Past the last frame the tick does nothing and leaves the view on its current
                // frame.
                if (frameIndex >= view.movie.getFrameCount()) return;
                final int frameId = view.movie.getFrameId(frameIndex);
                // A new frame id is fetched here, on the scheduler thread, and reported with code
                // 10; an unchanged id only asks for advanceFrame with code 20.
                if (view.lastFrameId != frameId)
                {
                    view.lastFrameId = frameId;
                    view.currentFrame = view.getFrame(frameIndex);
                    view.handler.sendEmptyMessage(10);
                }
                else
                    view.handler.sendEmptyMessage(20);
            }
            catch (Exception e)
            {
                // A failing tick still asks for advanceFrame, so playback can move past that
                // frame.
                e.printStackTrace();
                view.handler.sendEmptyMessage(20);
            }
            }
        }
    }
}
