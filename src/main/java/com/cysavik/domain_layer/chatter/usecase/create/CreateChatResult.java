package com.cysavik.domain_layer.chatter.usecase.create;

import com.cysavik.database2.Chat;

import java.util.List;

/**
 * A created chat and the names of the requested users that were left out because they blocked
 * the current user (empty when none were).
 */
public final class CreateChatResult {
    public final Chat chat;
    public final List<String> blockedUsers;

    public CreateChatResult(Chat chat, List<String> blockedUsers) {
        this.chat = chat;
        this.blockedUsers = blockedUsers;
    }
}
