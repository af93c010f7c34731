package com.cysavik.ui.view.chat;

import com.cysavik.domain_layer.chatter.Chatter;

/**
 * A chat list view of plain chatters.
 */
public interface ChatListSubView extends ChatListView<Chatter> {
}
