/*
 * Watches key events before the input method gets them, and tells a BackPressKeyboardListener when
 * Back is released while the input method manager reports itself active. The event is always
 * passed on to the default pre-IME dispatch, so this layout observes the press but never consumes
 * it.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.cysavik.ui.view.BackPressKeyboardListener;

public class DispatchKeyEventRelativeLayout extends RelativeLayout {

    private BackPressKeyboardListener backPressedListener;

    public DispatchKeyEventRelativeLayout(Context context) {
        super(context);
    }

    public DispatchKeyEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchKeyEventRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackPressedListener(BackPressKeyboardListener listener) {
        this.backPressedListener = listener;
    }

    /**
     * With no listener, or with no context or resources to reach the input method service, the
     * event goes straight to the default handling.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (backPressedListener != null) {

            if (getContext() == null) {
                return super.dispatchKeyEventPreIme(event);
            }
            if (getContext().getResources() == null) {
                return super.dispatchKeyEventPreIme(event);
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                // Only the up event of one Back press passes this check, so the
                // listener is called once per press.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    backPressedListener.backPressedWhileKeyboardShown();
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
