/*
 * Declares a void pre-IME key callback taking code and event.
 */
package com.cysavik.ui.view;

import android.view.KeyEvent;

public interface KeyPreImeListener {
    void onKeyPreIme(int keyCode, KeyEvent event);
}
