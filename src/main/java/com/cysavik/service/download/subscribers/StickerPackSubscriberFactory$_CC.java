package com.cysavik.service.download.subscribers;

import com.cysavik.database1.StickerPack;
import com.cysavik.util.ResultObserver;

public final class StickerPackSubscriberFactory$_CC {
    /**
     * Forwards to the StickerPack overload; a non-StickerPack item throws ClassCastException.
     */
    public static ResultObserver $default$obtainSubscriber(StickerPackSubscriberFactory $this, Object item) {
        return $this.obtainSubscriber((StickerPack) item);
    }
}
