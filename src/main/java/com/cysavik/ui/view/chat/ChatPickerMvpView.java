package com.cysavik.ui.view.chat;

/**
 * The chat list shown when a target chat is picked. It needs nothing beyond the list view.
 */
public interface ChatPickerMvpView extends ChatListMvpView {
}
