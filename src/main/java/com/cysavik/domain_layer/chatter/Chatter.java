/*
 * Describes one entry of a chat list, backed by a user or a chat, that also serves as an avatar
 * source and can be chosen in a list. Its flags decide in GetChatterListInteractor whether an
 * entry is kept. It also carries a writable unread count and a last-message preview that must be
 * refreshed explicitly.
 */
package com.cysavik.domain_layer.chatter;

import android.support.annotation.Nullable;

import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.model.chat.ChatMuteStatus;
import com.cysavik.ui.adapter.chat.Choosable;
import com.cysavik.ui.view.avatar.AvatarView;

public interface Chatter extends AvatarView.AvatarSource, Choosable {

    Long getChatterId();

    long getClearHistoryDate();

    boolean isDeleted();

    long getLastMessageDate();

    boolean isBot();

    boolean isFakeChat();

    boolean isSuggestion();

    boolean isClearHistory();

    boolean isFollowedUser();

    boolean isUser();

    Message getLastMessage();

    /**
     * Holds the count last written by setSavedCountUnread; list preparation sets it from the
     * unread messages in the database.
     */
    int getSavedCountUnread();

    void setSavedCountUnread(int count);

    boolean isGroup();

    @Nullable
    CharSequence getPreparedLastMessage();

    /**
     * List preparation calls this once for each kept entry, right after setting its unread count.
     */
    void updatePreparedLastMessage();

    boolean isTutorChat();

    boolean isYouLeft();

    boolean isZeroMessages();

    boolean chooseNewAdmin();

    @Override
    String getName();

    @Override
    User getOtherUserThrowNonFatalCrash();

    Chat getChat();

    ChatMuteStatus getDisturbState();
}
