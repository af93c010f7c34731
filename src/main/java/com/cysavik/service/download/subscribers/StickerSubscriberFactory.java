/*
 * Binds the generic subscriber factory to Sticker items and adds a static helper for callers that
 * hold the item as a plain Object.
 */
package com.cysavik.service.download.subscribers;

import com.cysavik.database2.Sticker;
import com.cysavik.util.ResultObserver;

public interface StickerSubscriberFactory extends SubscriberFactory<Sticker> {
    ResultObserver<Integer> obtainSubscriber(Sticker item);

    /**
     * The cast throws ClassCastException unless item is a Sticker; a null item passes through as
     * null.
     */
    public static ResultObserver obtainSubscriberForObject(StickerSubscriberFactory factory, Object item) {
        return factory.obtainSubscriber((Sticker) item);
    }
}
