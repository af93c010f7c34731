package com.cysavik.service.download.subscribers;

import com.cysavik.database2.Sticker;
import com.cysavik.util.ResultObserver;

public final class StickerSubscriberFactory$_CC {
    /**
     * Forwards to the Sticker overload; a non-Sticker item throws ClassCastException.
     */
    public static ResultObserver $default$obtainSubscriber(StickerSubscriberFactory $this, Object item) {
        return $this.obtainSubscriber((Sticker) item);
    }
}
