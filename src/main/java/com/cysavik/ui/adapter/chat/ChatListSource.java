/*
 * Position-indexed access to a chat list's rows. It provides a count, a type for each row, typed
 * getters for chatters, suggested users, group-chat menu items and button items, an id index, and
 * row removal.
 */
package com.cysavik.ui.adapter.chat;

import android.support.v4.util.LongSparseArray;

import com.cysavik.database1.SuggestUser;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.view.chat.GroupChatMenuItem;
import com.cysavik.ui.view.chat.listitems.ButtonActionItem;

public interface ChatListSource {
    int getCount();

    LongSparseArray<ChatListAdapter.ItemState> getIdIndex();

    Chatter getChatter(int pos);

    SuggestUser getSuggestUser(int pos);

    int getItemType(int pos);

    GroupChatMenuItem getChatItem(int pos);

    ButtonActionItem getItemView(int pos);

    void removeItem(int pos);
}
