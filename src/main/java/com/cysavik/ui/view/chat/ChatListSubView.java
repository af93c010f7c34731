package com.cysavik.ui.view.chat;

/**
 * Extends the raw ChatListView, so its chatter type is unchecked.
 */
public interface ChatListSubView extends ChatListView {
}
