package com.cysavik.app;

import android.os.Handler;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Waits for the app's onDelayedStartup (common pool) to end: it opens this test's databases, so
 * data written before it ends may land in the previous test's store.
 */
public final class DelayedStartup {

    private DelayedStartup() {
    }

    /** True once the last step of onDelayedStartup has run (at most about a minute). */
    public static boolean await() {
        try {
            Field dispatcher = CysavikApp.class.getDeclaredField("intentDispatcher");
            dispatcher.setAccessible(true);
            for (int i = 0; i < 3000 && dispatcher.get(CysavikApp.getInstance()) == null; i++) {
                Thread.sleep(20);
            }
            unstickMainThreadEvents();
            return dispatcher.get(CysavikApp.getInstance()) != null;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The JVM-wide EventBus hands main-thread events to the main looper with one message at a
     * time. Robolectric empties the looper after each test: a message dropped there leaves the
     * poster waiting for it, and no main-thread event reaches a later test. Its stale events are
     * dropped too, as the looper dropped the message.
     */
    private static void unstickMainThreadEvents() throws ReflectiveOperationException {
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Handler poster = (Handler) posterField.get(EventBus.getDefault());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        Field queue = poster.getClass().getDeclaredField("queue");
        active.setAccessible(true);
        queue.setAccessible(true);
        synchronized (poster) {
            if (active.getBoolean(poster) && !poster.hasMessages(0)) {
                Object pending = queue.get(poster);
                java.lang.reflect.Method poll = pending.getClass().getDeclaredMethod("poll");
                poll.setAccessible(true);
                while (poll.invoke(pending) != null) {
                    // dropped
                }
                active.setBoolean(poster, false);
            }
        }
    }
}
