package com.cysavik.ui.view.chat;

import com.cysavik.basemvp.Presenter2;

/**
 * Contracts of the presenters behind chat lists.
 */
public interface ChatMvpContract {
    /**
     * A chat list presenter: loads the chatters (force reload or not), filters them by name, and
     * attaches and detaches its view through Presenter2.
     */
    interface ChatListBaseContract<V extends ChatListView, Router> extends Presenter2<V, Router> {
        void reloadChats(boolean force);

        void filterChats(String filter);
    }
}
