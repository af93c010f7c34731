/*
 * Calls that the chat-list screens make on their presenter: start the first load, push filter
 * text, and refresh. BaseChatListPresenter implements all three.
 */
package com.cysavik.ui.view.chat.chatlist;

import android.support.annotation.NonNull;

import com.cysavik.basemvp.MvpPresenter;
import com.cysavik.ui.view.chat.ChatListMvpView;

public interface ChatListMvpPresenter<V extends ChatListMvpView, Router> extends MvpPresenter<V, Router> {
    void filterChatList(@NonNull String filter);

    void initialLoadData(boolean force);

    boolean refresh();
}
