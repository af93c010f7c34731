package com.cysavik.app.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common view of the named pools for reporting. getQueue is already provided by
 * ThreadPoolExecutor.
 */
public interface NamedExecutor {

    /**
     * Return name of thread pool
     */
    String getName();

    /**
     * Return list of tasks which are being executed now
     */
    CopyOnWriteArrayList<Runnable> getRunningTasks();

    /**
     * Return queue of tasks
     */
    BlockingQueue<Runnable> getQueue();
}
