/*
 * Shows a locally stored image as a new image row under the given local id, scrolls to it, and
 * passes it with its caption to the activity for sending.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;

final class ImagePostRunnable implements Runnable {
    final ChatFragment fragment;
    final String localPath;
    final long localId;
    final String caption;

    ImagePostRunnable(ChatFragment frag, String path, long id, String capt) {
        fragment = frag;
        localPath = path;
        localId = id;
        caption = capt;
    }

    @Override
    public final void run() {

        // Without an adapter the image is neither shown nor sent.
        if (fragment.messagesAdapter == null)
            return;

        Message msg = new Message();
        msg.setType("loaded_image");
        msg.setLocal_path(localPath);

        // Only the type and local path are set on the message. The caption goes to sendMessage as
        // a separate argument, not on the message itself.
        fragment.addMessageToAdapter(msg, localId);
        fragment.messagesList.smoothScrollToPosition(fragment.messagesAdapter.getItemCount() - 1);

        // As in the audio path, chatActivity is checked here, so a detached fragment still shows
        // the row but sends nothing.
        if (fragment.chatActivity != null)
            fragment.chatActivity.sendMessage(msg, fragment.isTutorial, caption, fragment.isGroupChat());

        new StringBuilder().append("onImagePost after adapter.addMessage(msg); local path = ").append(msg.getLocal_path()).toString();
    }
}
