package com.cysavik.app.executor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class NamedThreadPoolExecutorTest {

    /**
     * Work handed to the pool through RxJava (as ApiService.subscribeOnIo does) runs, even when
     * it waits in the queue until its future is set: naming the thread after it must not loop.
     */
    @Test
    public void queuedRxTasksRun() throws Exception {
        NamedThreadPoolExecutor pool = new NamedThreadPoolExecutor("test", TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        CountDownLatch gate = new CountDownLatch(1);
        pool.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        Scheduler scheduler = Schedulers.from(pool);
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 3; i++) {
            scheduler.scheduleDirect(done::incrementAndGet);
        }
        gate.countDown();
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(3, done.get());
    }
}
