package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.basemvp.Navigator;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.ui.view.chat.ChatListSubView;

/**
 * The chat list of the forward screen.
 */
public final class CurrentChatListPresenter extends AbstractChatListPresenter<ChatListSubView, Navigator>
        implements ChatListViewContract<ChatListSubView, Navigator> {

    public CurrentChatListPresenter(GetChatterListInteractor listInteractor,
                                    ChatterListUpdatesInteractor updateInteractor,
                                    ChatterFilterInteractor filterInteractor) {
        super(listInteractor, updateInteractor, filterInteractor);
    }

    @Override
    protected String getTag() {
        return CurrentChatListPresenter.class.getSimpleName();
    }
}
