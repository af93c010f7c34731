/*
 * Chat-list presenter for picking a chat. It keeps the base first load and filtering, but its
 * reload asks for the list without the chat currently open in the app.
 */
package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.MainRouter;
import com.cysavik.data_layer.repositories.Provider;
import com.cysavik.database2.Chat;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.domain_layer.chatter.ChatterListParameter;
import com.cysavik.domain_layer.chatter.interactor.ChatterListParams;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;
import com.cysavik.ui.view.chat.ChatPickerMvpView;

import javax.inject.Inject;

public final class ChatPickerPresenter extends BaseChatListPresenter<ChatPickerMvpView, MainRouter>
        implements ChatPickerMvpPresenter<ChatPickerMvpView, MainRouter> {
    @Inject
    public ChatPickerPresenter(ChatterInteractor chatterInteractor, GetChatterListInteractor getChatterListInteractor,
            ChatterFilterInteractor chatterFilter) {
        super(chatterInteractor, getChatterListInteractor, chatterFilter);
    }

    @Override
    public final void reloadChatList() {
        Chat currentChat = CysavikApp.getInstance().currentChat;
        // With no current chat, id 0 is sent, and excludeCurrentChat is still set.
        Long currentChatId = currentChat != null ? currentChat.getId() : Long.valueOf(0L);
        ChatterListParams chatListParams = new ChatterListParams(Provider.MEMORY_OR_DB_OR_API);
        chatListParams.currentChatId = currentChatId;
        chatListParams.excludeCurrentChat = true;
        ChatterListInteractor.Params userListParams = new ChatterListInteractor.Params(Provider.MEMORY_OR_DB_OR_API, false);
        // Unlike the base load, no force value is passed here, and the filter field is not set, so
        // it keeps whatever ChatterListParams gives it.
        ChatterListParameter params = new ChatterListParameter(chatListParams, userListParams);
        // reloaded=true goes to onChatListLoaded, and no filter subscription is made, so the one
        // from the first load stays the only one.
        getChatterListInteractor.executeWith(params, new ChatListSubscriber(true));
    }

    @Override
    protected final String getTag() {
        return null;
    }
}
