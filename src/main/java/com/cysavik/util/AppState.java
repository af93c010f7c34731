package com.cysavik.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground from the activity lifecycle, and tells its
 * callbacks when it comes to the foreground or goes to the background. Going to the background
 * is decided a short while after the last activity pauses, so moving from one activity to the
 * next does not count.
 */
public final class AppState implements Application.ActivityLifecycleCallbacks {

    /** Listeners of foreground and background changes. Each overrides the events it needs. */
    public interface Callback {
        default void onBecameForeground() {
        }

        /** @param currentClassName simple name of the activity that was paused last */
        default void onBecameBackground(String currentClassName) {
        }

        default void onBackground() {
        }

        /** @param state "foreground" or "background" */
        default void onStateChanged(String state) {
        }
    }

    private static final long BACKGROUND_DELAY_MS = 500;

    public static final String platformName = "android";

    /** Set while an incoming call screen opens over a backgrounded app; that screen then does not count as foreground. */
    public static volatile boolean isNeedIgnoreCallActivity;
    /** True once the app has gone to the background, until an activity resumes. */
    public static volatile boolean wasInBackground;
    public static volatile boolean isRinging;
    public static volatile boolean inCall;

    private static volatile AppState instance;

    public final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    public volatile boolean foreground;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Class<?>, Integer> openActivities = new HashMap<>();
    private int resumedCount;
    private String lastPausedName = "";
    private Runnable pendingBackgroundCheck;
    private boolean registered;

    private AppState() {
    }

    /** Creates the tracker once and registers it with the application. */
    public static AppState init(Application application) {
        AppState state = getInstance();
        synchronized (AppState.class) {
            if (!state.registered) {
                application.registerActivityLifecycleCallbacks(state);
                state.registered = true;
            }
        }
        return state;
    }

    /** The tracker; before init it is a detached one that reports background. */
    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    /** True while an activity of the app is resumed. */
    public static boolean isAppActive() {
        AppState state = instance;
        if (state == null) {
            return false;
        }
        synchronized (state) {
            return state.resumedCount > 0;
        }
    }

    /** True while an activity of the given class is created and not yet destroyed. */
    public static boolean isActivityOpen(Class<? extends Activity> activityClass) {
        AppState state = instance;
        if (state == null) {
            return false;
        }
        synchronized (state) {
            Integer count = state.openActivities.get(activityClass);
            return count != null && count > 0;
        }
    }

    public AppState addCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        return this;
    }

    private static boolean isIgnored(Activity activity) {
        return isNeedIgnoreCallActivity && "CallActivity".equals(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (this) {
            Integer count = openActivities.get(activity.getClass());
            openActivities.put(activity.getClass(), count == null ? 1 : count + 1);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null || isIgnored(activity)) {
            return;
        }
        boolean becameForeground;
        synchronized (this) {
            resumedCount++;
            if (pendingBackgroundCheck != null) {
                handler.removeCallbacks(pendingBackgroundCheck);
                pendingBackgroundCheck = null;
            }
            becameForeground = !foreground;
            foreground = true;
        }
        wasInBackground = false;
        if (becameForeground) {
            for (Callback callback : callbacks) {
                callback.onBecameForeground();
                callback.onStateChanged("foreground");
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null || isIgnored(activity)) {
            return;
        }
        synchronized (this) {
            if (resumedCount > 0) {
                resumedCount--;
            }
            lastPausedName = activity.getClass().getSimpleName();
            if (pendingBackgroundCheck != null) {
                handler.removeCallbacks(pendingBackgroundCheck);
            }
            pendingBackgroundCheck = this::checkBackground;
            handler.postDelayed(pendingBackgroundCheck, BACKGROUND_DELAY_MS);
        }
    }

    private void checkBackground() {
        String className;
        synchronized (this) {
            pendingBackgroundCheck = null;
            if (resumedCount > 0 || !foreground) {
                return;
            }
            foreground = false;
            className = lastPausedName;
        }
        wasInBackground = true;
        for (Callback callback : callbacks) {
            callback.onBecameBackground(className);
            callback.onBackground();
            callback.onStateChanged("background");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            Integer count = openActivities.get(activity.getClass());
            if (count != null) {
                if (count <= 1) {
                    openActivities.remove(activity.getClass());
                } else {
                    openActivities.put(activity.getClass(), count - 1);
                }
            }
        }
    }
}
