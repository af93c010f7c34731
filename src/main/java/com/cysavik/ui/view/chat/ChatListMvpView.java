package com.cysavik.ui.view.chat;

import android.support.annotation.Nullable;

import com.cysavik.api.ApiResultType;
import com.cysavik.basemvp.MvpView;

import java.util.List;

/**
 * View of a presenter-driven chat list. setChatList replaces the list (local results), updateChatList
 * merges a newer one (server results).
 */
public interface ChatListMvpView extends MvpView {
    void setChatList(@Nullable List chatters);

    void updateChatList(@Nullable List chatters);

    void showChatListError(ApiResultType error);

    /**
     * True while the view is on screen.
     */
    boolean isActive();
}
