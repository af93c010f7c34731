package com.cysavik.app;

import java.lang.reflect.Field;

/**
 * Waits for the app's onDelayedStartup (common pool) to end: it opens this test's databases, so
 * data written before it ends may land in the previous test's store.
 */
public final class DelayedStartup {

    private DelayedStartup() {
    }

    /** True once the last step of onDelayedStartup has run (at most about five seconds). */
    public static boolean await() {
        try {
            Field dispatcher = CysavikApp.class.getDeclaredField("intentDispatcher");
            dispatcher.setAccessible(true);
            for (int i = 0; i < 250 && dispatcher.get(CysavikApp.getInstance()) == null; i++) {
                Thread.sleep(20);
            }
            return dispatcher.get(CysavikApp.getInstance()) != null;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
