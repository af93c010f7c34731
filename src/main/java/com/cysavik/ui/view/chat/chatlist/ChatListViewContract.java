package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.ui.view.chat.ChatListView;
import com.cysavik.ui.view.chat.ChatMvpContract;

/**
 * The chat list contract as the forward screen sees it.
 */
public interface ChatListViewContract<V extends ChatListView, Router> extends ChatMvpContract.ChatListBaseContract<V, Router> {
}
