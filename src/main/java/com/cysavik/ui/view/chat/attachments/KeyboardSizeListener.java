/*
 * Callback that receives each newly computed keyboard height in pixels.
 */
package com.cysavik.ui.view.chat.attachments;

public interface KeyboardSizeListener {
    void onKeyboardSizeChanged(int keyboardSize);
}
