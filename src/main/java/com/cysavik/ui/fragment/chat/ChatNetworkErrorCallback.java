/*
 * On a network error, shows the network error message and closes the chat screen only while the
 * fragment is attached and the activity has not saved its instance state.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.model.ErrorCallback;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;

final class ChatNetworkErrorCallback implements ErrorCallback {
    final ChatFragment fragment;

    ChatNetworkErrorCallback(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onError() {
        MessageHelper.showNetworkError();
        if (!AppUtils.isFragmentDetached(fragment) && !fragment.chatActivity.isSavedInstanceState())
            fragment.finishChatActivity();
        return;
    }
}
