/*
 * EditText that lets callers swallow key events before the input method sees them. onKeyPreIme
 * asks the KeyPreImeInterceptor first. If the interceptor declines, a pending flag set by
 * setReturnedValue(true) consumes exactly one event and clears itself. Otherwise the usual
 * handling runs.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.KeyPreImeInterceptor;

public class HackedEditText extends HelveticaEditText {
    private boolean returnedValue;
    private KeyPreImeInterceptor keyPreImeInterceptor;

    public HackedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreImeInterceptor != null) {
            boolean result = keyPreImeInterceptor.onKeyPreIme(keyCode, event);
            // An interceptor hit returns early and leaves returnedValue armed for the next event.
            if (result) return true;
        }
        // consume a single key event once, when requested
        if (returnedValue) {
            returnedValue = false;
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setReturnedValue(boolean returnedValue) {
        this.returnedValue = returnedValue;
    }

    public void setOnHackedKeyPreImeListener(KeyPreImeInterceptor listener) {
        keyPreImeInterceptor = listener;
    }
}
