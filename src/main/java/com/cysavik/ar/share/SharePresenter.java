/*
 * Presenter contract for the share screen: the chat-list loading, filtering and view lifecycle
 * come from the base contract, and the interface adds sending a payload to the chosen chatters.
 */
package com.cysavik.ar.share;

import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.view.chat.ChatListView;
import com.cysavik.ui.view.chat.ChatMvpContract;

import java.util.ArrayList;

public interface SharePresenter<V extends ChatListView> extends ChatMvpContract.ChatListBaseContract<V, Object> {

    /**
     * ShareFragment passes its message type both as msgType and as recycleMsgType, together with
     * whichever payload fields the arguments filled.
     */
    void sendShare(String msgType, ChatARObject arContent, ArrayList<Chatter> chosenUsers,
                   GeoPoint geoPoint, String recycleMsgType);
}
