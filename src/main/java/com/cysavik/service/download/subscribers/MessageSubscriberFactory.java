/*
 * Binds the generic subscriber factory to Message items and adds a static helper for callers that
 * hold the item as a plain Object.
 */
package com.cysavik.service.download.subscribers;

import com.cysavik.database2.Message;
import com.cysavik.util.ResultObserver;

public interface MessageSubscriberFactory extends SubscriberFactory<Message> {
    ResultObserver<Integer> obtainSubscriber(Message item);

    /**
     * The cast throws ClassCastException unless item is a Message; a null item passes through as
     * null.
     */
    public static ResultObserver obtainSubscriberForObject(MessageSubscriberFactory factory, Object item) {
        return factory.obtainSubscriber((Message) item);
    }
}
