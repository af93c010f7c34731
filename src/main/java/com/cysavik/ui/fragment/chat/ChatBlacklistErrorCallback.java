/*
 * On a blacklist error, shows the blacklist toast, then closes the chat screen only if the
 * fragment is still attached and the activity has not saved its instance state.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.cnsn.R;
import com.cysavik.model.ErrorCallback;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;

final class ChatBlacklistErrorCallback implements ErrorCallback {
    final ChatFragment fragment;

    ChatBlacklistErrorCallback(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onError() {
        MessageHelper.showStringToastDefault(R.string.error_black_list);
        if (!AppUtils.isFragmentDetached(fragment) && !fragment.chatActivity.isSavedInstanceState())
            fragment.finishChatActivity();
        return;
    }
}
