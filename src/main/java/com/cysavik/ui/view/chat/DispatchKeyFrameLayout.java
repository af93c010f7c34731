/*
 * Frame layout version of the pre-IME Back watcher: while the input method manager reports itself
 * active, releasing Back calls backPressedWhileKeyboardShown on the listener. The return value
 * always comes from the superclass, so the key still reaches the input method and the rest of the
 * view tree.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.cysavik.ui.view.BackPressKeyboardListener;

public class DispatchKeyFrameLayout extends FrameLayout {

    private BackPressKeyboardListener backPressedListener;

    public DispatchKeyFrameLayout(Context context) {
        super(context);
    }

    public DispatchKeyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchKeyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackPressedListener(BackPressKeyboardListener listener) {
        this.backPressedListener = listener;
    }

    /**
     * Returns to the default dispatch early when the context or its resources are missing, so
     * getSystemService is only called when both are present.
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
                // Only the up event of one Back press triggers a call.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    backPressedListener.backPressedWhileKeyboardShown();
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
