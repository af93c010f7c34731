/*
 * Posts a prepared message: adds it to the list under its local id, scrolls to the end and
 * refreshes the suggestion bar. It also passes the message to the tutorial when needed and sends
 * it through the activity.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;
import com.cysavik.util.tutor.TutorHandler;

final class MessagePostRunnable implements Runnable {
    final ChatFragment fragment;
    final Message message;
    final long localId;

    MessagePostRunnable(ChatFragment frag, Message msg, long id) {
        fragment = frag;
        message = msg;
        localId = id;
    }

    @Override
    public final void run() {
        // Both adapter and activity must exist; otherwise the message is dropped without being
        // shown or sent.
        if (fragment.messagesAdapter != null && fragment.chatActivity != null) {

            fragment.addMessageToAdapter(message, localId);
            fragment.messagesList.smoothScrollToPosition(fragment.messagesAdapter.getItemCount() - 1);
            fragment.updateSuggestionBar();

            // In tutorial chats the tutor handler receives the message only while its own tutorial
            // flag is off.
            if (fragment.isTutorial && !TutorHandler.getInstance().isTutorial)
                TutorHandler.getInstance().onUserMessage(message);

            fragment.chatActivity.sendMessage(message, fragment.isTutorial, null, fragment.isGroupChat());

            // A sticker chosen from neither a tag nor a category triggers a sticker details load
            // after the send.
            if (message.getType().equals("sticker")) {
                if (message.getSticker().getSelectFromTagId() == null && message.getSticker().getSelectFromCategoryId() == null)
                    fragment.loadStickerDetails();
            }
        }
    }
}
