/*
 * Binds ChatListViewContract<ChatListSubView, Navigator> to a new CurrentChatListPresenter built
 * from three chatter interactors. ChatterModule is included alongside the empty BaseModule2.
 */
package com.cysavik.di2;

import com.cysavik.ui.view.chat.ChatListSubView;
import com.cysavik.ui.view.chat.chatlist.ChatListViewContract;
import com.cysavik.ui.view.chat.chatlist.CurrentChatListPresenter;
import com.cysavik.basemvp.Navigator;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.domain_layer.chatter.ChatterModule;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;

import dagger.Module;
import dagger.Provides;

@Module(includes = {
        BaseModule2.class,
        ChatterModule.class,
})
public final class ChatPresenterModule {
    // The binding is unscoped, so every injection gets a new presenter. The interactors go to the
    // constructor positionally, in list, updates, filter order.
    @Provides
    public static ChatListViewContract<ChatListSubView, Navigator> provideChatPresenter(GetChatterListInteractor getChatterListInteractor, ChatterListUpdatesInteractor chatterListUpdatesInteractor, ChatterFilterInteractor chatterFilterInteractor) {
        return new CurrentChatListPresenter(getChatterListInteractor, chatterListUpdatesInteractor, chatterFilterInteractor);
    }
}
