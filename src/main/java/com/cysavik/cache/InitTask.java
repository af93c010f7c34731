/*
 * Wraps a CacheDatabase2 as a Callable so that its clearWorkerThread hook runs inside
 * session.callInTx. Exceptions and Errors are rethrown, any other Throwable is dropped, and the
 * result is always null.
 */
package com.cysavik.cache;

import java.util.concurrent.Callable;

final class InitTask implements Callable {

    final CacheDatabase2 cacheDatabase;

    InitTask(CacheDatabase2 callback) {
        this.cacheDatabase = callback;
    }

    @Override
    public final Object call() throws Exception {
        return execute();
    }

    private Void execute() throws Exception {
        try {
            cacheDatabase.clearWorkerThread();
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable e) {
            // suppress
        }
        return null;
    }
}
