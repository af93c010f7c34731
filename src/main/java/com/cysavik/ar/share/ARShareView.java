/*
 * Screen contract for AR sharing: a chatter list plus error, success and select-all callbacks.
 */
package com.cysavik.ar.share;

import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.view.chat.ChatListView;

public interface ARShareView extends ChatListView<Chatter> {
    void showError(Throwable e);
    void onShared();

    void setSelectAllChecked(boolean checked);
}
