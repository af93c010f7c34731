/*
 * Placeholder future that the scheduled pool returns when scheduling fails: it reports itself as
 * cancelled and done, and cancel always returns true. Both get calls return null immediately
 * without blocking, the delay is zero, and it compares equal to any Delayed.
 */
package com.cysavik.app.executor;

import android.support.annotation.NonNull;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class NoOpScheduledFuture implements ScheduledFuture<Object> {
    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return true;
    }

    @Override
    public final boolean isCancelled() {
        return true;
    }

    @Override
    public final boolean isDone() {
        return true;
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return null;
    }

    @Override
    public final Object get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return null;
    }

    @Override
    public final long getDelay(@NonNull TimeUnit unit) {
        return 0;
    }

    @Override
    public final int compareTo(@NonNull Delayed another) {
        return 0;
    }
}
