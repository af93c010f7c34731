package com.cysavik.ui.fragment.chat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;

final class MessageInputActionListener
        implements TextView.OnEditorActionListener {
    final ChatFragment chatFragment;

    MessageInputActionListener(ChatFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled = false;
        // The action is consumed even when sending fails. The input is cleared only on success;
        // otherwise a toast asks for text.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (chatFragment.sendInputText(chatFragment.messageInput.getText().toString())) {
                chatFragment.messageInput.setText(null);
            } else {
                MessageHelper.showStringToastDefault(R.string.enter_your_message);
            }
            handled = true;
        }
        return handled;
    }
}
