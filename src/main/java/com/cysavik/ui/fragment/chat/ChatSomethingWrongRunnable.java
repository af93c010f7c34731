/*
 * Posted task that only shows the generic something-wrong toast from the string resources.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;

final class ChatSomethingWrongRunnable implements Runnable {
    final ChatFragment fragment;

    ChatSomethingWrongRunnable(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void run() {
        MessageHelper.showStringToastDefault(R.string.something_wrong);
    }
}
