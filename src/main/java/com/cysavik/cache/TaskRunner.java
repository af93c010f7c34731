package com.cysavik.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the callbacks of the cache tasks on the main thread, after the work that posted them.
 */
final class TaskRunner {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TaskRunner() {
    }

    /** Queues the runnable on the main thread's looper. */
    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
