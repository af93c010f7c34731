package com.cysavik.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Runs {@link #onActivityRun} with the weakly held activity, unless it is gone.
 */
public abstract class ActivityRunnable<T extends Activity> implements Runnable {
    WeakReference<T> activityRef;

    public ActivityRunnable(T activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        new StringBuilder("run ").append(this);
        Activity wRef = activityRef.get();
        // isActivityGone decides as well as the cleared reference; onActivityRun is never called
        // with null.
        if (AppUtils.isActivityGone(wRef)) {
            wRef = null;
        }
        //noinspection unchecked
        if (wRef != null) {
            onActivityRun((T) wRef);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // equal whenever the hash codes match
        return obj != null && hashCode() == obj.hashCode();
    }

    public abstract void onActivityRun(T activity);
}
