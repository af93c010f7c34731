/*
 * Declares one boolean callback for a back press while the keyboard is shown.
 */
package com.cysavik.ui.view;

public interface BackPressKeyboardListener {
    boolean backPressedWhileKeyboardShown();
}
