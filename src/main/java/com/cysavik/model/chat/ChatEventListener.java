/*
 * Callbacks for chat connection status, completion and sent messages, with server and local chat
 * ids.
 */
package com.cysavik.model.chat;

public interface ChatEventListener {
    void onStatusChanged(boolean connecting, final long chatId, final long localChatId);
    void onCompleted();
    void onMessageSent(String text, final long chatId, final long localChatId);
}
