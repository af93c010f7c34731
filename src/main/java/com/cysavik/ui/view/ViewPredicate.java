/*
 * Declares a boolean test applied to a single View.
 */
package com.cysavik.ui.view;

import android.view.View;

public interface ViewPredicate {
    boolean test(View view);
}
