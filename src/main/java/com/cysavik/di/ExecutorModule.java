/*
 * Builds the app's named executors for injection: six thread pools that differ in size, queue
 * bound, thread prefix and, for one pool, priority, plus four scheduled executors. Each @Provides
 * method constructs a new executor per call and relies on @Singleton for the component to keep one
 * instance per name. The @Named qualifier selects which executor a dependant receives. Every
 * ThreadFactory names its threads with a fixed prefix plus the runnable's toString, so a thread
 * dump shows which executor a thread came from.
 */
package com.cysavik.di;

import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedScheduledExecutor;
import com.cysavik.app.executor.NamedThreadPoolExecutor;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public final class ExecutorModule {
    @Singleton
    @Provides
    @Named("CommonPool")
    public final NamedThreadPoolExecutor provideCommonPool() {
        // Scales with the processor count. With 4 processors the pool has 5 core threads and a
        // maximum of 8; with 1 processor it has 2 and 2.
        int corePoolSize = CysavikApp.processorCount + 1;
        int maxPoolSize = CysavikApp.processorCount * 2;
        // Bounds the LinkedBlockingQueue at 256 waiting tasks; once it is full, the queue refuses
        // further offers.
        int maxQueue = 256;

        long keepAliveTime = 10L;
        TimeUnit unit = TimeUnit.SECONDS;

        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maxQueue);

        String name = "CommonPool";

        ThreadFactory factory = runnable -> newCommonPoolThread(runnable);

        return new NamedThreadPoolExecutor(
                name,
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                factory);
    }

    private static Thread newCommonPoolThread(Runnable r) {
        // The name is the prefix plus the runnable's toString, fixed once when the thread is
        // created.
        return new Thread(r, "common_pool_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("SingleThread")
    public final NamedThreadPoolExecutor provideSingleThread() {
        // Core and maximum size are both 1, so this pool is configured for a single worker. That
        // worker takes queued tasks in the FIFO order of LinkedBlockingQueue.
        int corePoolSize = 1;
        int maxPoolSize = 1;
        int maxQueue = 256;

        long keepAliveTime = 10L;
        TimeUnit unit = TimeUnit.SECONDS;

        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maxQueue);

        String name = "SingleThread";

        ThreadFactory factory = runnable -> newSingleThreadThread(runnable);

        return new NamedThreadPoolExecutor(
                name,
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                factory);
    }

    private static Thread newSingleThreadThread(Runnable r) {
        return new Thread(r, "single_thread_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("SoundPool")
    public final NamedThreadPoolExecutor provideSoundPool() {
        // Same single-worker, 256-task shape as SingleThread. It is a separate instance, so its
        // queue is not shared with the other single-thread pools.
        int corePoolSize = 1;
        int maxPoolSize = 1;
        int maxQueue = 256;

        long keepAliveTime = 10L;
        TimeUnit unit = TimeUnit.SECONDS;

        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maxQueue);

        String name = "SoundPool";

        ThreadFactory factory = runnable -> newSoundPoolThread(runnable);

        return new NamedThreadPoolExecutor(
                name,
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                factory);
    }

    private static Thread newSoundPoolThread(Runnable r) {
        return new Thread(r, "sound_pool_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("UncriticalPool")
    public final NamedThreadPoolExecutor provideUncriticalPool() {
        // Another single-worker pool with a 256-task queue; what sets it apart is the thread
        // priority its factory applies.
        int corePoolSize = 1;
        int maxPoolSize = 1;
        int maxQueue = 256;

        long keepAliveTime = 10L;
        TimeUnit unit = TimeUnit.SECONDS;

        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maxQueue);

        String name = "UncriticalPool";

        ThreadFactory factory = runnable -> newUncriticalPoolThread(runnable);

        return new NamedThreadPoolExecutor(
                name,
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                factory);
    }

    private static Thread newUncriticalPoolThread(Runnable r) {
        Thread t = new Thread(r, "uncrit_pool_" + r.toString());
        // Threads of this pool run at Thread.MIN_PRIORITY. This is the only factory in the module
        // that changes priority.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    @Singleton
    @Provides
    @Named("DatabasePool")
    public final NamedThreadPoolExecutor provideDatabasePool() {
        // Single worker with its own 256-task queue, kept apart from the other pools.
        int corePoolSize = 1;
        int maxPoolSize = 1;
        int maxQueue = 256;

        long keepAliveTime = 10L;
        TimeUnit unit = TimeUnit.SECONDS;

        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maxQueue);

        String name = "DatabasePool";

        ThreadFactory factory = runnable -> newDatabasePoolThread(runnable);

        return new NamedThreadPoolExecutor(
                name,
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                factory);
    }

    private static Thread newDatabasePoolThread(Runnable r) {
        return new Thread(r, "database_pool_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("CameraExecutor")
    public final NamedThreadPoolExecutor provideCameraExecutor() {
        int corePoolSize = 1;
        int maxPoolSize = 1;
        // Holds only 32 waiting tasks, against 256 in every other pool here.
        int maxQueue = 32;

        long keepAliveTime = 10L;
        TimeUnit unit = TimeUnit.SECONDS;

        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maxQueue);

        String name = "CameraExecutor";

        ThreadFactory factory = runnable -> newCameraExecutorThread(runnable);

        return new NamedThreadPoolExecutor(
                name,
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                factory);
    }

    private static Thread newCameraExecutorThread(Runnable r) {
        return new Thread(r, "camera_executor_" + r.toString());
    }

    private static Thread newMessageSenderThread(Runnable r) {
        return new Thread(r, "message_sender_scheduler_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("MessageSenderScheduler")
    public final ScheduledExecutorService provideMessageSenderScheduler() {
        String name = "MessageSenderScheduler";
        // A single core thread runs delayed or periodic tasks one at a time. NetworkModule injects
        // this scheduler into MessageSender by its name.
        int corePoolSize = 1;
        ThreadFactory factory = runnable -> newMessageSenderThread(runnable);

        return new NamedScheduledExecutor(name, corePoolSize, factory);
    }

    private static Thread newStickersThread(Runnable r) {
        return new Thread(r, "stickers_pool_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("StickersScheduler")
    public final ScheduledExecutorService provideStickersScheduler() {
        String name = "StickersScheduler";
        // Three core threads, the only scheduled executor here with more than one.
        int corePoolSize = 3;
        ThreadFactory factory = runnable -> newStickersThread(runnable);

        return new NamedScheduledExecutor(name, corePoolSize, factory);
    }

    private static Thread newCommonSchedulerThread(Runnable r) {
        return new Thread(r, "common_scheduler_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("CommonScheduler")
    public final ScheduledExecutorService provideCommonScheduler() {
        String name = "CommonScheduler";
        // One core thread, shared by whoever injects the CommonScheduler name.
        int corePoolSize = 1;
        ThreadFactory factory = runnable -> newCommonSchedulerThread(runnable);

        return new NamedScheduledExecutor(name, corePoolSize, factory);
    }

    private static Thread newStatusWorkerThread(Runnable r) {
        return new Thread(r, "status_worker_" + r.toString());
    }

    @Singleton
    @Provides
    @Named("StatusWorkerScheduler")
    public final ScheduledExecutorService provideStatusWorkerScheduler() {
        String name = "StatusWorkerScheduler";
        // One core thread, kept separate from the other schedulers.
        int corePoolSize = 1;
        ThreadFactory factory = runnable -> newStatusWorkerThread(runnable);

        return new NamedScheduledExecutor(name, corePoolSize, factory);
    }
}
