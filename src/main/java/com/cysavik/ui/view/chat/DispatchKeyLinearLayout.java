/*
 * Lets a KeyboardBackListener take Back key events before the input method sees them, but only
 * while the input method manager reports itself active. Otherwise events follow the default
 * pre-IME dispatch.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class DispatchKeyLinearLayout extends LinearLayout {
    private KeyboardBackListener backPressedListener;

    public DispatchKeyLinearLayout(Context context) {
        super(context);
    }

    public DispatchKeyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchKeyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackPressedListener(KeyboardBackListener listener) {
        this.backPressedListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        InputMethodManager imm;

        if (backPressedListener != null) {
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                // The key action is not checked, so consumeBackPress is asked about both the down
                // and the up event of one press; returning true stops that event here.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backPressedListener.consumeBackPress()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public interface KeyboardBackListener {
        boolean consumeBackPress();
    }
}
