/*
 * Adapts a StickerPackActivity to the StickerPackSubscriberFactory interface: each
 * obtainSubscriber call hands the pack to the activity's createPackProgressObserver and returns
 * its observer unchanged.
 */
package com.cysavik.ui.activity;

import com.cysavik.database1.StickerPack;
import com.cysavik.service.download.subscribers.StickerPackSubscriberFactory;
import com.cysavik.util.ProgressObserver;

public final class PackProgressObserverFactory implements StickerPackSubscriberFactory {

    private final StickerPackActivity activity;

    public PackProgressObserverFactory(StickerPackActivity activity) {
        this.activity = activity;
    }

    @Override
    public ProgressObserver obtainSubscriber(StickerPack pack) {
        return activity.createPackProgressObserver(pack);
    }
}
