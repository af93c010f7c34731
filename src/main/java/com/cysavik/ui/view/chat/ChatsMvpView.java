package com.cysavik.ui.view.chat;

import com.cysavik.api.ApiResultType;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.StoryModel;

import java.util.List;

/**
 * The main chat list: stories strip, suggested users, sync progress and errors on top of the list.
 */
public interface ChatsMvpView extends ChatListMvpView {
    /**
     * The user whose chat was opened last from a suggestion, or -1.
     */
    Long getLastOpenedUserId();

    void onSuggestUserRemoved();

    void showSuggestUsers(List<SuggestUser> users);

    void showStories(List<StoryModel> stories);

    void showProgress();

    void hideProgress();

    void onSyncFinished();

    void showSyncError(ApiResultType error);

    void showUpdateChatterError();

    void showError(Throwable throwable);
}
