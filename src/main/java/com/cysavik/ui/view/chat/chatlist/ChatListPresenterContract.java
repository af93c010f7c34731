package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.view.chat.ChatMvpContract;
import com.cysavik.ui.view.chat.ExtendedChatView;

/**
 * A chat list presenter (SuggestModule provides it): the chatters with filter, the suggested
 * users and the stories strip, and removing a chat from the list.
 */
public interface ChatListPresenterContract<V extends ExtendedChatView, Router> extends ChatMvpContract.ChatListBaseContract<V, Router> {
    void loadSuggestedUsers();

    void loadStories();

    void deleteChatter(Chatter chatter);
}
