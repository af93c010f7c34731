/*
 * Builds an audio message from a recorded clip and adds it as a row under the given local id. It
 * then scrolls the list to the end and hands the message to the activity for sending.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.Message;

final class ChatAudioPostRunnable implements Runnable {
    final ChatFragment fragment;
    final ChatAudio audio;
    final long localId;

    ChatAudioPostRunnable(ChatFragment frag, ChatAudio aud, long id) {
        fragment = frag;
        audio = aud;
        localId = id;
    }

    @Override
    public final void run() {
        // With no adapter the chat view is gone, so the clip is neither shown nor sent.
        if (fragment.messagesAdapter == null) {
            return;
        }

        Message msg = new Message();
        msg.setType("audio");
        msg.setLocal_path(audio.getFile_url());
        msg.setAudio(audio);

        fragment.addMessageToAdapter(msg, localId);
        fragment.messagesList.smoothScrollToPosition(fragment.messagesAdapter.getItemCount() - 1);

        // chatActivity can be null once the fragment is detached. In that case the row is still
        // added but nothing is sent.
        if (fragment.chatActivity != null)
            fragment.chatActivity.sendMessage(msg, fragment.isTutorial, null, fragment.isGroupChat());

        new StringBuilder().append("audiorecord onAudioPost after adapter.addMessage(msg); uri = ").append(audio.getFile_url()).toString();
    }
}
