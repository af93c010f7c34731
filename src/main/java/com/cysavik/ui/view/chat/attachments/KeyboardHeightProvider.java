/*
 * Supplies the full window height that the keyboard size is measured against.
 */
package com.cysavik.ui.view.chat.attachments;

public interface KeyboardHeightProvider {
    public int getWindowHeight();
}
