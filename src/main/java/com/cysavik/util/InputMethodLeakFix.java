package com.cysavik.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cysavik.app.CysavikApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Releases the input method manager's hold on a destroyed activity's views: when the view it
 * serves belongs to the activity, its served views are cleared and the input is finished, so
 * the activity can be collected.
 */
public final class InputMethodLeakFix implements Application.ActivityLifecycleCallbacks {
    private final InputMethodManager imm;
    private final Field servedViewField;
    private final Field nextServedViewField;
    private final Method finishInputLockedMethod;

    public InputMethodLeakFix(InputMethodManager imm, Field servedViewField, Field nextServedViewField,
                              Method finishInputLockedMethod) {
        this.imm = imm;
        this.servedViewField = servedViewField;
        this.nextServedViewField = nextServedViewField;
        this.finishInputLockedMethod = finishInputLockedMethod;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (imm) {
            try {
                View served = (View) servedViewField.get(imm);
                if (served == null || unwrap(served.getContext()) != activity) {
                    return;
                }
                nextServedViewField.set(imm, null);
                finishInputLockedMethod.invoke(imm);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
        }
    }

    private static Context unwrap(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
