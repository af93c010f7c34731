/*
 * Extends the chat list contract with loading and error states, API results, stories, suggested
 * users, refresh, empty and retry hooks, and the current chat id. Only showSuggestedUsers is
 * marked for the UI thread.
 */
package com.cysavik.ui.view.chat;

import android.support.annotation.UiThread;

import com.cysavik.api.ApiResultType;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.StoryModel;
import com.cysavik.domain_layer.chatter.Chatter;

import java.util.List;

public interface ExtendedChatView<T extends Chatter> extends ChatListView<T> {
    void showLoading();

    void showError(Throwable throwable);

    void hideLoading();

    void showApiResult(ApiResultType error);

    Long getChatId();

    void showStories(List<StoryModel> stories);

    void onRefresh();

    @UiThread
    void showSuggestedUsers(List<SuggestUser> users);

    void onEmpty();

    void onRetry();
}
