/*
 * After a message post succeeds, finds the fragment's local copy by its temporary internal id. It
 * hands that copy, its position and the server's message to ChatFragment.updateMessageInAdapter,
 * provided the message belongs to the open chat.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;

final class UserMessagePostSuccessRunnable implements Runnable {
    final ChatFragment chatFragment;
    final Message sentMessage;
    final long tmpId;

    UserMessagePostSuccessRunnable(ChatFragment chatFragment, Message sentMessage, long tmpId) {
        this.chatFragment = chatFragment;
        this.sentMessage = sentMessage;
        this.tmpId = tmpId;
    }

    @Override
    public final void run() {
        new StringBuilder().append("user msg post success adapter is exist ").append(chatFragment.messagesAdapter != null);
        // There is nothing to update when the fragment has no adapter.
        if (chatFragment.messagesAdapter == null)
            return;
        new StringBuilder().append(" from serv = ").append(this.sentMessage.toString());
        ChatFragment.logAdapterState(chatFragment);
        // myMsg is null when no entry carries tmpId, and that null and its position are passed on
        // as found.
        Message myMsg = chatFragment.messagesAdapter.findByInternalId(tmpId);
        int pos = chatFragment.messagesAdapter.indexOf(myMsg);
        new StringBuilder().append(" tmpId = ").append(tmpId).append(" myMsg = ").append(myMsg != null ? true : false);
        // Compared with chatId, so a server message for another chat leaves the adapter untouched
        // even if tmpId matched.
        if (sentMessage.getChat().equals(chatFragment.chatId)) {
            ChatFragment.updateMessageInAdapter(chatFragment, sentMessage, myMsg, pos);
        }
    }
}
