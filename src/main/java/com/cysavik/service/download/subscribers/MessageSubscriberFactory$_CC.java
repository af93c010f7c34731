package com.cysavik.service.download.subscribers;

import com.cysavik.database2.Message;
import com.cysavik.util.ResultObserver;

public final class MessageSubscriberFactory$_CC {
    /**
     * Forwards to the Message overload; a non-Message item throws ClassCastException.
     */
    public static ResultObserver $default$obtainSubscriber(MessageSubscriberFactory $this, Object item) {
        return $this.obtainSubscriber((Message) item);
    }
}
