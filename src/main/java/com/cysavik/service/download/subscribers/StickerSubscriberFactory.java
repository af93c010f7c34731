package com.cysavik.service.download.subscribers;

import com.cysavik.database2.Sticker;
import com.cysavik.util.ResultObserver;

/**
 * Narrows the generic factory to Sticker items; the observer receives Integer values.
 */
public interface StickerSubscriberFactory extends SubscriberFactory<Sticker> {
    ResultObserver<Integer> obtainSubscriber(Sticker item);
}
