/*
 * Declares a pre-IME key callback that returns a boolean.
 */
package com.cysavik.ui.view;

import android.view.KeyEvent;

public interface KeyPreImeInterceptor {
    boolean onKeyPreIme(int keyCode, KeyEvent event);
}
