package com.cysavik.app;

/**
 * Keeps which chat the fast-reply popup was last prepared for, so the popup and what it sends
 * belong to that chat.
 */
public final class FastReplyManager {

    /** The chat the fast reply is prepared for; 0 when none. */
    private volatile long chatId;

    public final void prepareFor(long chatId) {
        this.chatId = chatId;
    }

    public final long getChatId() {
        return chatId;
    }
}
