/*
 * A Runnable that, when run, asks the given ChatActivity for its current chat and saves it, doing
 * nothing when there is none.
 */
package com.cysavik.ui.activity;

import com.cysavik.database2.Chat;

public final class SaveCurrentChatRunnable
        implements Runnable
{
    final ChatActivity activity;

    public SaveCurrentChatRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Chat chat;

        chat = activity.getCurrentChat();

        if (chat != null) {
            chat.save();
        }
    }
}
