/*
 * Once the server returns an image message, swaps the temporary row found by its internal id for
 * the server's message at that row's position. This happens only if the message belongs to the
 * chat this fragment shows.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;

final class ImagePostSuccessRunnable implements Runnable {
    final ChatFragment fragment;
    final long tmpId;
    final Message serverMessage;

    ImagePostSuccessRunnable(ChatFragment frag, long tmp, Message msg) {
        fragment = frag;
        tmpId = tmp;
        serverMessage = msg;
    }

    @Override
    public final void run() {
        if (fragment.messagesAdapter == null)
            return;

        fragment.logMessageState();
        new StringBuilder().append("onImagePostSuccessful, old tmpId=").append(tmpId).toString();

        // Lookup and position come before the chat check. If no row has tmpId, targetForAdding is
        // null and is passed to replaceMessage as is.
        Message targetForAdding = fragment.messagesAdapter.findByInternalId(Long.valueOf(tmpId));
        int currentPosition = fragment.messagesAdapter.indexOf(targetForAdding);

        // A message for another chat leaves the temporary row untouched.
        if (!serverMessage.getChat().equals(fragment.chatId))
            return;

        fragment.replaceMessage(serverMessage, targetForAdding, currentPosition);
    }
}
