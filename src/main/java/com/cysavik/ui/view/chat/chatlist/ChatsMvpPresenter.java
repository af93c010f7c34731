/*
 * Extends the chat-list contract with the main chats screen's actions: opening and playing
 * stories, suggested users, chatter updates and times, and showing a cached temporary list.
 * ChatsPresenter implements each of them.
 */
package com.cysavik.ui.view.chat.chatlist;

import android.support.annotation.NonNull;

import com.cysavik.database2.StoryModel;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.view.chat.ChatListMvpView;

public interface ChatsMvpPresenter<V extends ChatListMvpView, Router> extends ChatListMvpPresenter<V, Router> {
    void playStoryVideo(StoryModel story);

    void setChatterTime(Chatter chatter, long time);

    void updateChatter(@NonNull Chatter chatter, boolean enabled);

    void onSuggestUserChosen(Long userId);

    void openStoryMoishe(StoryModel story);

    void loadSuggestUsersFromDB();

    void openStoryAr(StoryModel story);

    void checkIsNeedReplaceSuggestion();

    void openStoryOwnerProfile(StoryModel story);

    void useTempChatListFromCache();
}
