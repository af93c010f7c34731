/*
 * Swaps the temporary row carrying tmpId for the server's version of the message, but only when
 * that message belongs to this fragment's chat.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;

final class ImageServerUpdateRunnable implements Runnable {
    final ChatFragment fragment;
    final Message serverMessage;
    final long tmpId;

    ImageServerUpdateRunnable(ChatFragment frag, Message msg, long tmp) {
        fragment = frag;
        serverMessage = msg;
        tmpId = tmp;
    }

    @Override
    public final void run() {
        if (fragment.messagesAdapter == null)
            return;

        fragment.logMessageState();
        new StringBuilder().append("msg from serv = ").append(serverMessage).append(" image url = ").toString();

        Message targetForAdding = fragment.messagesAdapter.findByInternalId(Long.valueOf(tmpId));
        int currentPosition = fragment.messagesAdapter.indexOf(targetForAdding);

        if (!serverMessage.getChat().equals(fragment.chatId))
            return;

        // When the row exists, the server's audio attachment is copied onto it before the swap.
        // With no matching row nothing is copied, but replaceMessage still runs.
        if (targetForAdding != null)
            targetForAdding.setAudio(serverMessage.getAudio());

        fragment.replaceMessage(serverMessage, targetForAdding, currentPosition);
    }
}
