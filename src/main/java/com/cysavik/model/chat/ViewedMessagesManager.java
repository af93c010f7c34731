package com.cysavik.model.chat;

import android.support.annotation.NonNull;

import com.cysavik.database2.Message;

/**
 * Marks media messages as viewed once they have been opened: a viewed message is marked played,
 * locally and on the server, through MessageStatusMarker.
 */
public final class ViewedMessagesManager {
    private static final ViewedMessagesManager INSTANCE = new ViewedMessagesManager();

    private ViewedMessagesManager() {
    }

    public static ViewedMessagesManager getInstance() {
        return INSTANCE;
    }

    public void markViewed(@NonNull Message message) {
        MessageStatusMarker.getInstance().markPlayed(message);
    }
}
