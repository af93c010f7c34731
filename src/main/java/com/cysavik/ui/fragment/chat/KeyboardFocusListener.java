package com.cysavik.ui.fragment.chat;

import android.view.View;

/**
 * When the input gains focus, sets the soft input mode, disables and hides the attachment panel,
 * and hides the toolbar in landscape.
 */
final class KeyboardFocusListener implements View.OnFocusChangeListener {
    final ChatFragment fragment;

    KeyboardFocusListener(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        String tag = ChatFragment.TAG;

        if (!hasFocus)
            return;
        int orientation = fragment.getResources().getConfiguration().orientation;
        fragment.chatActivity.getWindow().setSoftInputMode(48);

        String tag2 = ChatFragment.TAG;
        fragment.attachmentController.setEnabled(false);
        fragment.attachmentController.hide();

        if (orientation == 2) {
            fragment.toolbar.setVisibility(View.GONE);
            String tag3 = ChatFragment.TAG;
        }

    }
}
