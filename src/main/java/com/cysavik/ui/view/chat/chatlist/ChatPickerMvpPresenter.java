/*
 * Chat-picker presenter contract, adding nothing to ChatListMvpPresenter but tying it to
 * ChatPickerMvpView.
 */
package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.ui.view.chat.ChatPickerMvpView;

public interface ChatPickerMvpPresenter<V extends ChatPickerMvpView, Router> extends ChatListMvpPresenter<V, Router> {}
