/*
 * Tracks one sticker download and mirrors it in the message list. Progress values update the
 * sticker's progress and completion turns the display off. Errors hide it and show either a low
 * storage warning or a generic download error.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.ProgressObserver;

final class StickerDownloadObserver extends ProgressObserver {
    final ChatFragment fragment;
    final Sticker sticker;

    StickerDownloadObserver(ChatFragment frag, Sticker in) {
        fragment = frag;
        sticker = in;
    }

    @Override
    public final void onNext(Object in) {
        // Each emitted item is cast to Integer, so a source emitting any other type throws
        // ClassCastException here.
        Integer progress = (Integer) in;

        fragment.messagesAdapter.updateStickerProgress(sticker, true, progress.intValue());
    }

    @Override
    public final void onError(Throwable throwable) {
        new StringBuilder().append("ui onError, message = ").append(throwable.getMessage()).toString();
        fragment.messagesAdapter.hideStickerProgress(sticker);
        // LowMemoryException gets the storage warning and returns early; any other error falls
        // through to the download error toast.
        if ((throwable instanceof LowMemoryException)) {
            MessageHelper.showLowStorageWarning();
            return;
        }

        MessageHelper.showToast(fragment.getString(R.string.error_download));
    }

    @Override
    public final void onComplete() {
        // Completion passes false with 0, while onNext passes true with the current value.
        fragment.messagesAdapter.updateStickerProgress(sticker, false, 0);
    }
}
