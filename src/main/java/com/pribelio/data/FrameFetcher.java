/*
 * Loads frame bitmaps in batches. Callers make repeated requestFrame calls and then one
 * awaitFrames call. requestFrame fills frames from the bitmap cache at once. For a key already
 * requested in the batch, it only records the duplicate. Other keys are queued as pooled tasks on
 * a fixed thread pool through a completion service. awaitFrames collects the results, copies
 * bitmaps into duplicate requests, sorts by position and clears the batch state. prefetch warms
 * the cache on the same pool, and it shares the pending-key map with the tasks.
 */
package com.pribelio.data;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import com.pribelio.data.model.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameFetcher {
    public static final String TAG = "d";

    /**
     * Names each pool thread after the hash code of its runnable.
     */
    private static Thread newThread(Runnable r) {return new Thread(r, "FrameFetcher_" + r.hashCode());}

    /**
     * Tasks submitted in this batch; it is also the pool index of the next free task.
     */
    private int                        pendingCount;
    /**
     * Counts every request in the batch, including cache hits and duplicates, so requestCount - 1
     * is the new frame's index in requestedFrames.
     */
    private int                        requestCount;
    /**
     * Maps a duplicate request's index to the position of its key in requestedKeys and taskPool.
     */
    private SparseIntArray             duplicateIndices;
    private List<Frame> requestedFrames;
    private List<String>               requestedKeys;
    private List<Frame>               cachedFrames;
    /**
     * Reused tasks; task i decodes requestedKeys i in the current batch.
     */
    private ArrayList<FrameLoadTask>   taskPool;
    private ExecutorCompletionService<Frame> completionService;

    public EffectBitmapCache cache;

    public FrameFetcher(EffectBitmapCache cache, int threads) {
        this.cache = cache;
        taskPool = new ArrayList<>();
        executor = Executors.newFixedThreadPool(threads, FrameFetcher::newThread);
        completionService = new ExecutorCompletionService<>(executor);
        duplicateIndices = new SparseIntArray();
        requestedFrames = new ArrayList<>();
        requestedKeys = new ArrayList<>();
        cachedFrames = new ArrayList<>();
    }

    /**
     * Optional, because requestFrame grows the pool whenever it runs out.
     */
    public final void preallocateTasks(int count) {
        for (int i = 0; i < count; i++) {
            taskPool.add(new FrameLoadTask());
        }
    }

    public final void reset() {
        // The pool is emptied too, so requestFrame builds tasks again from scratch.
        taskPool.clear();
        duplicateIndices.clear();
        requestedFrames.clear();
        requestedKeys.clear();
        cachedFrames.clear();
        // Results of tasks submitted before the reset go to the old queue, not the next batch's.
        completionService = new ExecutorCompletionService<>(executor);
        pendingCount = 0;
        requestCount = 0;
    }

    public final void requestFrame(Frame frame, String key) {
        requestedFrames.add(frame);
        requestCount++;

        // A cache hit needs no task; the frame joins cachedFrames and is returned by awaitFrames
        // first.
        Bitmap value = cache.bitmaps.get(key);
        if (value != null) {
            frame.setBitmap(value);
            cachedFrames.add(frame);
            return;
        }

        // A key already submitted in this batch is not decoded again. The request index is mapped
        // to i, which is also the index in taskPool of the task submitted for that key.
        for (int i = 0; i < requestedKeys.size(); i++) {
            if (requestedKeys.get(i).equals(key)) {
                duplicateIndices.put(requestCount - 1, i);
                return;
            }
        }

        // Adds a task only when all pooled tasks are in use. With a pool of 2 and a third new key,
        // pendingCount is 2 and the size is 2, so one task is added and task 2 is used.
        if (taskPool.size() <= pendingCount) {
            taskPool.add(new FrameLoadTask());
        }

        pendingCount++;
        requestedKeys.add(key);
        FrameLoadTask task = taskPool.get(pendingCount - 1);
        task.frame = frame;
        task.key = key;
        completionService.submit(task);
    }

    /**
     * Marks the key pending before decoding so that fetch tasks wait for this result. On failure
     * the mark is removed so a task will decode the key itself.
     */
    private void loadIntoCache(String key) {
        if (cache.bitmaps.get(key) != null) {return;}
        cache.pending.put(key, key);
        Bitmap decodeBitmap = cache.decodeBitmap(key, cache.sampleSize);
        if (decodeBitmap != null) {
            cache.bitmaps.put(key, decodeBitmap);
        } else {
            cache.pending.remove(key);
        }
    }

    public ExecutorService executor;

    /**
     * Fire-and-forget; it returns nothing and is not counted in pendingCount.
     */
    public final void prefetch(String key) {
        executor.execute(() -> loadIntoCache(key));
    }

    /**
     * Blocks until every submitted task has finished. It returns false if any frame has no bitmap
     * or a task fails; the batch lists and counters are cleared either way.
     */
    public final boolean awaitFrames(List<Frame> frames) {
        new StringBuilder("invokeAll cachedFrames ").append(cachedFrames.size());
        frames.addAll(cachedFrames);

        boolean complete = true;
        // Takes exactly pendingCount results, in the order they finish rather than the order they
        // were submitted.
        for (int i = 0; i < pendingCount; i++) {
            try {
                Frame frame = completionService.take().get();
                // A failed decode leaves the frame out of the result and marks the batch
                // incomplete.
                if (frame.bitmap == null) {
                    complete = false;
                    continue;
                }
                frames.add(frame);
                Collections.sort(frames);
            } catch (Exception e) {
                e.printStackTrace();
                complete = false;
            }
        }

        // Repeated keys are filled only after all decodes finish, because they copy the bitmap
        // decoded by the key's task.
        for (int i = 0; complete && i < duplicateIndices.size(); i++) {
            int requestIndex = duplicateIndices.keyAt(i);
            int position = duplicateIndices.get(requestIndex);
            Frame frame = requestedFrames.get(requestIndex);
            // The pooled task at position still holds the frame that its decode filled.
            frame.setBitmap(taskPool.get(position).frame.bitmap);
            frames.add(frame);
        }
        // Restores position order after duplicates are appended at the end.
        Collections.sort(frames);
        duplicateIndices.clear();
        requestedFrames.clear();
        requestedKeys.clear();
        cachedFrames.clear();
        pendingCount = 0;
        requestCount = 0;
        return complete;
    }

    /**
     * Returns its own frame, with the bitmap set or null, so awaitFrames can tell success from
     * failure.
     */
    private final class FrameLoadTask implements Callable {
        Frame frame;
        String key;

        @Override
        public final Object call() throws Exception {
            Bitmap bitmap = cache.bitmaps.get(key);
            if (bitmap == null) {
                // Another thread is decoding this key; wait up to 100 ms for its result.
                if (cache.pending.containsKey(key)) {
                    long deltaTime = 0;
                    long timeStart = System.currentTimeMillis();

                    // Polls without sleeping until the bitmap appears, the pending mark goes away
                    // or 100 ms pass.
                    while (cache.pending.containsKey(key)) {
                        bitmap = cache.bitmaps.get(key);
                        if (bitmap != null) {
                            break;
                        }
                        deltaTime = System.currentTimeMillis() - timeStart;
                        if (deltaTime > 100) {
                            break;
                        }
                    }
                }

                if (bitmap == null) { // Image still null, Don't wait, load it immediate.
                    // Marks its own decode so that other tasks with the same key wait instead of
                    // decoding again.
                    cache.pending.put(key, key);
                    bitmap = cache.decodeBitmap(key, cache.sampleSize);
                    if (bitmap != null) {
                        cache.bitmaps.put(key, bitmap);
                    } else {
                        cache.pending.remove(key);
                    }
                }
            }
            if (bitmap != null) {
                frame.setBitmap(bitmap);
            } else {
                frame.setBitmap(null);
            }
            return frame;
        }
    }
}
