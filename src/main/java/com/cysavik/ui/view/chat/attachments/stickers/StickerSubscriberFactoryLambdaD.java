/*
 * Adapts ChatStickersFragment.subscribeDownload to the sticker-pack subscriber factory interface;
 * each obtainSubscriber call passes the pack to the fragment and returns the observer it produces.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import com.cysavik.database1.StickerPack;
import com.cysavik.service.download.subscribers.StickerPackSubscriberFactory;
import com.cysavik.util.ProgressObserver;

public final class StickerSubscriberFactoryLambdaD implements StickerPackSubscriberFactory {
    private final ChatStickersFragment fragment;

    public StickerSubscriberFactoryLambdaD(ChatStickersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final ProgressObserver obtainSubscriber(StickerPack stickerPack) {
        // Delegates each call, so one factory instance serves any number of packs.
        return this.fragment.subscribeDownload(stickerPack);
    }
}
