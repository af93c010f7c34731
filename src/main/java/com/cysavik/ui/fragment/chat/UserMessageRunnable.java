/*
 * Adds a user event message that points at a cached user, scrolls to it, and sends it through the
 * activity when one is attached.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.util.chat.ChatMessages;

final class UserMessageRunnable implements Runnable {
    final ChatFragment fragment;
    final long userId;

    UserMessageRunnable(ChatFragment frag, long id) {
        fragment = frag;
        userId = id;
    }

    @Override
    public final void run() {
        if (fragment.messagesAdapter == null) {
            return;
        }
        // A local id is taken before the user lookup, so an unknown user still uses up one id.
        long eventId = ChatMessages.nextLocalId();
        User user = CacheDatabase2.getCallbacks().getUserDao().load(userId);

        // A user id missing from the cache adds nothing to the list.
        if (user == null) {
            return;
        }

        Message eventMessage = new Message();
        eventMessage.setType("user");
        eventMessage.setTo(user);

        fragment.addMessageToAdapter(eventMessage, eventId);
        fragment.messagesList.scrollToPosition(fragment.messagesAdapter.getItemCount() - 1);
        // Without the activity the row stays in the list but is not sent.
        if (fragment.chatActivity != null) {
            fragment.chatActivity.sendMessage(eventMessage, fragment.isTutorial, null, fragment.isGroupChat());
        }
    }
}
