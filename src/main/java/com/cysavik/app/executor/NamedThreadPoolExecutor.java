/*
 * Thread pool that tracks the tasks its workers are running and names each worker thread after its
 * current task, as the scheduled pool does. Futures made for submit print as the task they wrap,
 * and beforeExecute puts that text on the thread. execute reports a rejected or failed hand-off
 * through CysavikApp.reportThreadPoolError instead of throwing. It also cancels futures this class
 * created, so anyone blocked on them is released.
 */
package com.cysavik.app.executor;

import com.cysavik.app.CysavikApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NamedThreadPoolExecutor extends ThreadPoolExecutor implements NamedExecutor {


    /**
     * beforeExecute and afterExecute fill and empty this list on worker threads; copy-on-write
     * lets readers iterate a snapshot.
     */
    public CopyOnWriteArrayList<Runnable> runningTasks = new CopyOnWriteArrayList<>();
    private String poolName;

    public NamedThreadPoolExecutor(String poolName, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        this.poolName = poolName;
    }

    public NamedThreadPoolExecutor(String poolName, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        // No core threads and at most one: execute queues the task and starts a single worker when
        // none exists. Tasks therefore run one at a time in queue order, and the worker ends after
        // 60 idle units of unit. If a bounded queue is full, the default abort policy rejects the
        // task and execute reports it.
        super(0, 1, 60L, unit, workQueue);
        this.poolName = poolName;
    }

    @Override
    protected final void beforeExecute(Thread t, Runnable task) {
        runningTasks.add(task);
        // The worker keeps this name until afterExecute sets it to an empty string.
        t.setName(task.toString());
    }

    @Override
    protected final void afterExecute(Runnable task, Throwable e) {
        runningTasks.remove(task);
        Thread.currentThread().setName("");
    }

    @Override
    protected final <V> RunnableFuture<V> newTaskFor(Runnable runnable, V value) {
        return new FutureTask<V>(runnable, value) {
            @Override
            public final String toString() {
                return runnable.toString();
            }
        };
    }

    @Override
    protected final <V> RunnableFuture<V> newTaskFor(Callable<V> callable) {
        // The class name only: a submitted callable may hold its own future (as RxJava's direct
        // tasks do), and the default text of each names the other without end.
        return new FutureTask<V>(callable) {
            @Override
            public final String toString() {
                return callable.getClass().getName();
            }
        };
    }

    @Override
    public final String getName() {
        return this.poolName;
    }

    @Override
    public final CopyOnWriteArrayList<Runnable> getRunningTasks() {
        return this.runningTasks;
    }

    @Override
    public final void execute(Runnable command) {
        // super.execute throws on rejection and on a null command; both are caught here, so
        // callers of execute and submit do not get the exception.
        try {
            super.execute(command);
        } catch (Exception e) {
            CysavikApp.reportThreadPoolError(this, e);
            // Only a future made by newTaskFor (submit) is cancelled, so its waiters wake; an
            // AsyncTask's own future would post a null result to onPostExecute.
            if (command instanceof Future && command.getClass().getEnclosingClass() == NamedThreadPoolExecutor.class) {
                ((Future<?>) command).cancel(false);
            }
        }
    }
}
