/*
 * Plays an animated sticker on a pooled worker thread. Each frame is looked up in a per-instance
 * LRU bitmap cache or decoded through StickerFrames, then emitted on frameSubject no faster than
 * one every 33 ms. The constructor chooses the frame source, start() launches the loop, and
 * cancel() stops it, empties the cache and makes frameSubject complete. A non-looping loader with
 * finishConsumer set calls it once, at the end of the second full pass, and stops.
 */
package com.cysavik.util.ids;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Sticker;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

/**
 * Проигрывает кадры стикера-мультика: берет их из кеша или декодирует и отдает через frameSubject.
 */
public class AnimatedStickerLoader {

    public static final String TAG = "i";

    private static final int MAX_MEMORY = (int) Runtime.getRuntime().maxMemory();
    /**
     * One sixteenth of the maximum heap in bytes, e.g. 16 MB on a 256 MB heap; sizeOf below also
     * counts bytes.
     */
    private static final int CACHE_SIZE = MAX_MEMORY / 16;

    public PublishSubject<Bitmap> frameSubject;
    private StickerFrames         frames;

    private LruCache<Integer, Bitmap> bitmapCache;

    private boolean throttle = true;

    private boolean cancelled;

    private boolean looping;

    /**
     * Raw movie resource ids win when the sticker has them; otherwise the frames are files
     * described by its struct.
     */
    public AnimatedStickerLoader(Sticker sticker, boolean looping) {
        this.looping = looping;
        int[] ids = sticker.getRawMovie();
        if (ids != null) {
            frames = StickerFrames.create(ids, null);
        } else {
            frames = StickerFrames.create(null, sticker.getStruct());
        }
        bitmapCache = new LruCache<Integer, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };
        frameSubject = PublishSubject.create();
    }

    public void start() {
        CysavikApp.getInstance().executeOnCommonPool(this::playFrames);
    }

    private void playFrames() {
        int i = 0;
        int currentRun = 0;
        while (i < frames.getFrameCount() && !cancelled) {
            long now = System.currentTimeMillis();
            // The cache key is the frame id, not the index, so repeated ids reuse one bitmap.
            Bitmap bitmap = bitmapCache.get(frames.getFrameId(i));

            if (bitmap == null) {
                try {
                    // Decodes at full size; a failed decode leaves bitmap null, and that frame is
                    // skipped without being emitted.
                    bitmap = frames.decodeFrame(i, 1);
                    if (bitmap != null) {
                        bitmapCache.put(frames.getFrameId(i), bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only lookup and decode time is measured; the sleep pads it up to 33 ms, e.g. a 20 ms
            // decode sleeps 13 ms.
            long delta = System.currentTimeMillis() - now;
            if (throttle && delta < 33) {
                SystemClock.sleep(33 - delta);
            }
            if (bitmap != null) {
                frameSubject.onNext(bitmap);
            }
            i++;
            // currentRun counts finished passes. It is still 0 at the end of the first, so the
            // finish check first succeeds at the end of the second.
            if (i == frames.getFrameCount()) {
                // без зацикливания завершаем поток после хотя бы одного полного прохода, если задан обработчик завершения
                if (!looping && finishConsumer != null && currentRun > 0) {
                    try {
                        finishConsumer.accept(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finishConsumer = null;
                    return;
                }
                currentRun++;
                i = 0;
            }
        }
        // Only cancellation completes frameSubject; the finishConsumer path returns before
        // reaching this.
        if (cancelled) {
            try {
                onFinished(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Consumer<Void> finishConsumer;

    /**
     * The loop sees the flag before its next frame; evictAll releases the cached bitmaps at once.
     */
    public void cancel() {
        cancelled = true;
        bitmapCache.evictAll();
    }

    /**
     * Завершает поток кадров.
     */
    private void onFinished(Void s) throws Exception {
        frameSubject.onComplete();
    }

}
