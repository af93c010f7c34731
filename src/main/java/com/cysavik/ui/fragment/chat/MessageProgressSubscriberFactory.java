/*
 * Adapts ChatFragment to the download service's MessageSubscriberFactory. Each message asked for
 * gets a progress observer built by ChatFragment.createMessageProgressObserver for this fragment.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Message;
import com.cysavik.service.download.subscribers.MessageSubscriberFactory;
import com.cysavik.util.ProgressObserver;

public final class MessageProgressSubscriberFactory implements MessageSubscriberFactory {
    private final ChatFragment chatFragment;

    public MessageProgressSubscriberFactory(ChatFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public final ProgressObserver obtainSubscriber(Message message) {
        return ChatFragment.createMessageProgressObserver(chatFragment, message);
    }
}
