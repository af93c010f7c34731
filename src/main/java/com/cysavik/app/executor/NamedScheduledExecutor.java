/*
 * Scheduled thread pool that keeps a live list of the tasks its workers are running, and names
 * each worker thread after its current task while it runs. When the base pool throws while
 * scheduling, for example after shutdown, the error goes to CysavikApp.reportThreadPoolError and
 * the caller gets a NoOpScheduledFuture instead, so every schedule call returns a non-null future.
 * beforeExecute and afterExecute wrap each run on the worker thread, adding and then removing the
 * task, so getRunningTasks shows what is in flight. getQueue is inherited from ThreadPoolExecutor.
 */
package com.cysavik.app.executor;

import android.support.annotation.NonNull;

import com.cysavik.app.CysavikApp;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class NamedScheduledExecutor extends ScheduledThreadPoolExecutor implements NamedExecutor {
    /**
     * Worker threads write this list and other threads read it; being copy-on-write, readers
     * iterate a stable snapshot without locking.
     */
    CopyOnWriteArrayList<Runnable> runningTasks = new CopyOnWriteArrayList<>();
    private String poolName;

    public NamedScheduledExecutor(String poolName, int corePoolSize, ThreadFactory factory) {
        super(corePoolSize, factory);
        this.poolName = poolName;
    }

    @Override
    @NonNull
    public final ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
        try {
            return super.schedule(r, delay, unit);
        } catch (Exception e) {
            CysavikApp.reportThreadPoolError(this, e);
        }
        // Reached only after a reported failure: the no-op future reads as already cancelled and
        // done, and its get returns null at once.
        return new NoOpScheduledFuture();
    }

    @NonNull
    @Override
    public final <V> ScheduledFuture<V> schedule(Callable<V> c, long delay, TimeUnit unit) {
        try {
            return super.schedule(c, delay, unit);
        } catch (Exception e) {
            CysavikApp.reportThreadPoolError(this, e);
        }
        return (ScheduledFuture<V>) new NoOpScheduledFuture();
    }

    @Override
    @NonNull
    public final ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        try {
            return super.scheduleAtFixedRate(command, initialDelay, period, unit);
        } catch (Exception e) {
            CysavikApp.reportThreadPoolError(this, e);
        }
        // A periodic task that failed to schedule never runs, and the returned future is already
        // done, so cancelling it later changes nothing.
        return new NoOpScheduledFuture();
    }

    @Override
    @NonNull
    public final ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        try {
            return super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        } catch (Exception e) {
            CysavikApp.reportThreadPoolError(this, e);
        }
        return new NoOpScheduledFuture();

    }

    @Override
    protected final void beforeExecute(Thread t, Runnable task) {
        runningTasks.add(task);
        // Runs on worker thread t just before the task, and the thread keeps the task's text as
        // its name until afterExecute clears it.
        t.setName(task.toString());
    }

    @Override
    protected final void afterExecute(Runnable task, Throwable e) {
        // Called on the same worker thread after the task, also when the task threw, so the list
        // entry and the thread name from beforeExecute are undone.
        runningTasks.remove(task);
        Thread.currentThread().setName("");
    }

    @Override
    protected final <V> RunnableFuture<V> newTaskFor(Runnable runnable, V value) {
        // Futures built here print as the wrapped runnable, so the worker thread's name shows the
        // caller's task and not a generic FutureTask text.
        return new FutureTask<V>(runnable, value) {
            @Override
            public final String toString() {
                return runnable.toString();
            }
        };
    }

    @Override
    public final String getName() {
        return poolName;
    }

    @Override
    public final CopyOnWriteArrayList<Runnable> getRunningTasks() {
        return this.runningTasks;
    }
}
