/*
 * When the text input gains focus, sets the window not to adjust for the keyboard and disables and
 * hides the attachment panel. In landscape it also hides the toolbar. Losing focus changes
 * nothing.
 */
package com.cysavik.ui.fragment.chat;

import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

final class KeyboardFocusListener implements View.OnFocusChangeListener {
    final ChatFragment fragment;

    KeyboardFocusListener(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus)
            return;
        int orientation = fragment.getResources().getConfiguration().orientation;
        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard appears.
        fragment.chatActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        fragment.attachmentController.setEnabled(false);
        fragment.attachmentController.hide();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fragment.toolbar.setVisibility(View.GONE);
        }

    }
}
