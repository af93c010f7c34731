/*
 * Relays one sticker's download events to the presenter's view: each progress value updates that
 * sticker's progress, completion redraws it, and an error drops its progress.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import com.cysavik.database2.Sticker;
import com.cysavik.util.ProgressObserver;

final class StickerDownloadObserver extends ProgressObserver {
    final StickerSearchPresenter presenter;
    final Sticker sticker;

    StickerDownloadObserver(StickerSearchPresenter presenter, Sticker sticker) {
        this.presenter = presenter;
        this.sticker = sticker;
    }

    @Override
    public final void onNext(Object o) {
        // Progress arrives boxed as an Integer, and a null would throw when unboxed.
        Integer progress = (Integer) o;
        presenter.getMvpView().refreshStickerProgress(sticker, progress.intValue());
    }

    @Override
    public final void onComplete() {
        presenter.getMvpView().refreshSticker(sticker);
    }

    @Override
    public final void onError(Throwable e) {
        presenter.getMvpView().clearStickerProgress(sticker);
    }
}
