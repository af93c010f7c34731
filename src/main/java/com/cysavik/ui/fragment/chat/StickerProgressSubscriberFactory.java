/*
 * Adapts ChatFragment to the download service's StickerSubscriberFactory. Each sticker asked for
 * gets a progress observer built by ChatFragment.createStickerProgressObserver for this fragment.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Sticker;
import com.cysavik.service.download.subscribers.StickerSubscriberFactory;
import com.cysavik.util.ProgressObserver;

public final class StickerProgressSubscriberFactory implements StickerSubscriberFactory {
    private final ChatFragment chatFragment;

    public StickerProgressSubscriberFactory(ChatFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public final ProgressObserver obtainSubscriber(Sticker sticker) {
        return ChatFragment.createStickerProgressObserver(chatFragment, sticker);
    }
}
