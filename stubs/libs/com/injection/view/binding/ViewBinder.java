// Stand-in for the unpublished view-injection helper of dagger.android: injects a view from the nearest SupportInjectorHolder (a parent view, else its activity).
package com.injection.view.binding;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;

import com.injection.view.support.SupportInjectorHolder;

import dagger.android.AndroidInjector;

public final class ViewBinder {
    private ViewBinder() {
    }

    public static void inject(View view) {
        if (view == null) {
            throw new NullPointerException("view");
        }
        SupportInjectorHolder holder = findHolder(view);
        if (holder == null) {
            throw new IllegalArgumentException("No injector was found for " + view.getClass().getCanonicalName());
        }
        AndroidInjector<View> injector = holder.getAndroidInjector();
        if (injector == null) {
            throw new NullPointerException(holder.getClass() + ".getAndroidInjector() returned null");
        }
        injector.inject(view);
    }

    private static SupportInjectorHolder findHolder(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof SupportInjectorHolder) {
                return (SupportInjectorHolder) parent;
            }
            parent = parent.getParent();
        }
        Context context = view.getContext();
        while (context != null) {
            if (context instanceof SupportInjectorHolder) {
                return (SupportInjectorHolder) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }
}
