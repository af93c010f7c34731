/*
 * Runs after a message post succeeds and replaces the locally created copy in ChatFragment's
 * adapter with the message the server returned.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;

/**
 * Same steps as UserMessagePostSuccessRunnable, without the adapter-presence log line.
 */
final class MessagePostSuccessRunnable implements Runnable {
    final ChatFragment chatFragment;
    final Message sentMessage;
    /**
     * Internal id the local copy carries until the server's version takes its place.
     */
    final long tmpId;

    MessagePostSuccessRunnable(ChatFragment chatFragment, Message sentMessage, long tmpId) {
        this.chatFragment = chatFragment;
        this.sentMessage = sentMessage;
        this.tmpId = tmpId;
    }

    @Override
    public final void run() {
        Message myMsg;
        // Nothing is updated when the fragment has no adapter.
        if (chatFragment.messagesAdapter == null)
            return;
        new StringBuilder().append(" from serv = ").append(this.sentMessage.toString());
        ChatFragment.logAdapterState(chatFragment);
        // myMsg is null when no entry carries tmpId. Both it and the position found by indexOf are
        // passed on as found.
        myMsg = chatFragment.messagesAdapter.findByInternalId(tmpId);
        int pos = chatFragment.messagesAdapter.indexOf(myMsg);
        new StringBuilder().append(" tmpId = ").append(tmpId).append(" myMsg = ").append(myMsg != null);
        // Only a message that belongs to the open chat touches the adapter; a message for another
        // chat is dropped.
        if (sentMessage.getChat().equals(chatFragment.chatId)) {
            ChatFragment.updateMessageInAdapter(chatFragment, sentMessage, myMsg, pos);
        }
    }
}
