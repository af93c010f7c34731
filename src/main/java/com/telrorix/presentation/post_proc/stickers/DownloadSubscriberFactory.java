/*
 * Adapts a StickersPanelFragment to StickerPackSubscriberFactory. Each obtainSubscriber call asks
 * the fragment for a progress observer for that pack, so download progress goes to the fragment
 * that created this factory.
 */
package com.telrorix.presentation.post_proc.stickers;

import com.cysavik.database1.StickerPack;
import com.cysavik.service.download.subscribers.StickerPackSubscriberFactory;
import com.cysavik.util.ProgressObserver;

public final class DownloadSubscriberFactory implements StickerPackSubscriberFactory {
    private final StickersPanelFragment fragment;

    public DownloadSubscriberFactory(StickersPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final ProgressObserver obtainSubscriber(StickerPack stickerPack) {
        return fragment.subscribeToDownload(stickerPack);
    }
}
