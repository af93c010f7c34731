/*
 * Binds the generic subscriber factory to StickerPack items and adds a static helper for callers
 * that hold the item as a plain Object.
 */
package com.cysavik.service.download.subscribers;

import com.cysavik.database1.StickerPack;
import com.cysavik.util.ResultObserver;

public interface StickerPackSubscriberFactory extends SubscriberFactory<StickerPack> {
    ResultObserver<Integer> obtainSubscriber(StickerPack item);

    /**
     * The cast throws ClassCastException unless item is a StickerPack; a null item passes through
     * as null.
     */
    public static ResultObserver obtainSubscriberForObject(StickerPackSubscriberFactory factory, Object item) {
        return factory.obtainSubscriber((StickerPack) item);
    }
}
