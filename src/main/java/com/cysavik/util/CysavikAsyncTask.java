package com.cysavik.util;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;

public abstract class CysavikAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Executes the task on the app's common pool. A failure to start the task is reported
     * instead of thrown.
     *
     * @return this, or null if the common pool is not available.
     */
    @MainThread
    public final AsyncTask<Params, Progress, Result> executeOnAppExecutor(final Params... params) {
        final NamedThreadPoolExecutor commonPool = CysavikApp.getInstance().getCommonPool();
        if (commonPool == null) {
            return null;
        }
        try {
            // AsyncTask throws IllegalStateException when a task is already running or has
            // finished. That and any other start failure is reported against the pool.
            executeOnExecutor(commonPool, params);
            return this;
        } catch (Exception e) {
            CysavikApp.reportThreadPoolError(commonPool, e);
        }
        return this;
    }
}
