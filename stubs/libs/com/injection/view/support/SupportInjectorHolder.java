// Stand-in for the unpublished view-injection helper of dagger.android: a host (activity or view) that holds the AndroidInjector for the views inside it.
package com.injection.view.support;

import android.view.View;

import com.injection.view.binding.ViewBinder;

import dagger.android.AndroidInjector;

public interface SupportInjectorHolder {
    AndroidInjector<View> getAndroidInjector();

    /** The interface's default method in the form Kotlin compiles it. */
    final class DefaultImpls {
        private DefaultImpls() {
        }

        /** Injects a holder that is itself a view from the host around it. */
        public static void injectBySelf(SupportInjectorHolder $this) {
            ViewBinder.inject((View) $this);
        }
    }
}
