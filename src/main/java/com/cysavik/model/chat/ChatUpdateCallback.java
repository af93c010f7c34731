/*
 * Single-method callback invoked when a chat update succeeds.
 */
package com.cysavik.model.chat;

public interface ChatUpdateCallback {
    void onUpdateChatSuccess();
}
